package com.evrebex.myou.update;

import com.evrebex.myou.update.model.Update;

/**
 * description：(下载软件更新包的回调函数)
 */
public interface BelneRioDownloadListener {
    /**
     * 下载更新包成功
     *
     * @param updateFilePath 更新包文件路径
     * @param update         更新包信息
     */
    void onDownloadSuccess(String updateFilePath, Update update);

    /**
     * 下载开始
     *
     * @param update 更新包信息
     */
    void onDownloadStart(Update update);

    /**
     * 下载进度更新
     *
     * @param progress 下载进度，范围 0-100
     * @param update   更新包信息
     */
    void onDownloadUpdate(int progress, Update update);

    /**
     * 下载失败
     *
     * @param errorCode    错误代码
     * @param errorMessage 错误描述
     * @param update       更新包信息
     */
    void onDownloadFailed(int errorCode, String errorMessage, Update update);

    /**
     * 准备安装软件
     *
     * @param update 更新包信息
     */
    void onReadyInstall(Update update);

    /**
     * 显示安装确认窗口
     *
     * @param update 更新包信息
     */
    void onShowUpdateDialog(Update update);

    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString);
}
