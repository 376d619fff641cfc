package app.update;

/**
 * What a download needs to know of an update.
 */
public class UpdateInfo {
    public boolean hasUpdate;       //是否有更新
    public String downloadUrl;      //下载地址
    public String name;             //包名称
    public String fileMd5;          //下载文件的md5
    public String updateDesc;       //更新说明
    public long fileSize;           //下载文件的大小
    public boolean isSilentDown;    //是否静默下载
    public boolean isForceUpdate;   //是否强制更新
}
