/*
 * Defines the callback through which the download service reports each download stage to the app:
 * start, progress, success with a path, failure with a code, ready to install, and show the
 * dialog. DownloadListenerStub registers itself under its own descriptor, so a local binder can be
 * resolved back to it.
 */
package com.evrebex.myou;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.evrebex.myou.update.model.Update;

/**
 * The download service's callback to the app, in the same process.
 */
public interface IDownloadListener extends IInterface {

    void onDownloadStart(Update update) throws RemoteException;

    void onDownloadSuccess(Update update, String path) throws RemoteException;

    /**
     * progress is passed as an int.
     */
    void onDownloadUpdate(Update update, int progress) throws RemoteException;

    /**
     * errCode comes with a message describing the failure.
     */
    void onDownloadFailed(Update update, int errCode, String message) throws RemoteException;

    void onReadyInstall(Update update) throws RemoteException;

    void onShowUpdateDialog(Update update) throws RemoteException;

    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException;

    /**
     * The app subclasses this and passes it to registerCallback.
     */
    abstract class DownloadListenerStub extends Binder implements IDownloadListener {
        private static final String DESCRIPTOR = "com.evrebex.myou.IDownloadListener";

        public DownloadListenerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so it returns itself.
            return this;
        }
    }
}
