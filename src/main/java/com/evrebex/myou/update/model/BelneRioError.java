/*
 * Carries an integer code and a text message describing an update failure, and flattens both into
 * an Android Parcel so the error can be passed between components. The Parcel constructor must
 * read the fields in the same order that writeToParcel writes them.
 */
package com.evrebex.myou.update.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 更新新版本时传递的错误信息
 */

public class BelneRioError implements Parcelable {

    public static final int CODE_APPKEY_ERROR = 101;
    public static final int CODE_VERSIONCODE_ERROR = 102;

    public int code;    //错误码
    public String message; //错误信息

    public BelneRioError(int code, String message){
        this.code = code;
        this.message = message;
    }

    /**
     * Reads the int code first and then the message string, the same order writeToParcel writes
     * them.
     */
    public BelneRioError(Parcel in) {
        code = in.readInt();
        message = in.readString();
    }

    /**
     * Android uses this to rebuild instances from a Parcel; newArray only allocates the array, so
     * every slot starts null.
     */
    public static final Creator<BelneRioError> CREATOR = new Creator<BelneRioError>() {
        @Override
        public BelneRioError createFromParcel(Parcel parcel) {
            return new BelneRioError(parcel);
        }

        @Override
        public BelneRioError[] newArray(int size) {
            return new BelneRioError[size];
        }
    };

    @Override
    public String toString() {
        return "BelneRioError{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
    }
}
