/*
 * Describes an available new version, adding a delta flag, version name and code, full-package MD5
 * and policy id to the inherited update fields, and moves the whole set through an Android Parcel.
 * writeToParcel and the Parcel constructor form a pair that writes and reads thirteen values in
 * one fixed order. A field added to one side must be added to the other at the same position, or
 * every later value is read from the wrong offset. Booleans travel as single bytes.
 */
package com.evrebex.myou.update.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.update.UpdateInfo;

/**
 * 新的版本信息
 */

public class Update extends UpdateInfo implements Parcelable {
    public static final String KEY = "update";

    public boolean delta;           //是否开启增量
    public String versionName;      //版本名称
    public int versionCode;         //版本号
    public String fullFileMd5;      //全量安装包的md5
    public String policyId;         //更新策略号

    /**
     * With a null parcel every field keeps its Java default, such as false for hasUpdate and null
     * for downloadUrl.
     */
    public Update(Parcel in) {
        if (in == null) {
            utils.Logger.error("parcel is null");
            return;
        }
        // The logged starting offset can be matched against the offset that writeToParcel logs
        // when it begins writing.
        int before = in.dataPosition();
        utils.Logger.debug("从parcel流的第" + before + "位开始读数据");

        // Any nonzero byte reads as true, and writeToParcel only emits 1 or 0.
        this.hasUpdate = in.readByte() != 0;
        this.delta = in.readByte() != 0;
        this.downloadUrl = in.readString();
        this.name = in.readString();
        this.fileMd5 = in.readString();
        this.versionName = in.readString();
        this.versionCode = in.readInt();
        this.updateDesc = in.readString();
        this.fullFileMd5 = in.readString();
        this.policyId = in.readString();
        // fileSize is read as a long to match writeLong; reading it as an int would shift
        // isSilentDown and isForceUpdate onto the wrong bytes.
        this.fileSize = in.readLong();
        this.isSilentDown = in.readByte() != 0;
        this.isForceUpdate = in.readByte() != 0;
    }

    public static final Creator<Update> CREATOR = new Creator<Update>() {
        @Override
        public Update createFromParcel(Parcel parcel) {
            return new Update(parcel);
        }

        @Override
        public Update[] newArray(int size) {
            return new Update[size];
        }
    };

    @Override
    public String toString() {
        // Every value is wrapped in single quotes, numbers and booleans included.
        return "Update{" +
                "hasUpdate='" + hasUpdate + '\'' +
                ", delta='" + delta + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", name='" + name + '\'' +
                ", fileMd5='" + fileMd5 + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode='" + versionCode + '\'' +
                ", updateDesc='" + updateDesc + '\'' +
                ", fullFileMd5='" + fullFileMd5 + '\'' +
                ", policyId='" + policyId + '\'' +
                ", fileSize='" + fileSize + '\'' +
                ", isSilentDown='" + isSilentDown + '\'' +
                ", isForceUpdate='" + isForceUpdate + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // With a null parcel the method logs and returns without writing any field.
        if (parcel == null) {
            utils.Logger.error("parcel is null ");
            return;
        }
        int before = parcel.dataPosition();
        utils.Logger.debug("在parcel流第" + before + "位开始写数据");
        parcel.writeByte((byte)(hasUpdate ? 1 : 0));
        parcel.writeByte((byte) (delta ? 1 : 0));
        parcel.writeString(downloadUrl);
        parcel.writeString(name);
        parcel.writeString(fileMd5);
        parcel.writeString(versionName);
        parcel.writeInt(versionCode);
        parcel.writeString(updateDesc);
        parcel.writeString(fullFileMd5);
        parcel.writeString(policyId);
        parcel.writeLong(fileSize);
        parcel.writeByte((byte)(isSilentDown ? 1 : 0));
        parcel.writeByte((byte) (isForceUpdate ? 1 : 0));
    }
}
