/*
 * Describes the download service's binder interface: register or remove a callback, and start a
 * download of an Update of a given type. Stub attaches itself under its descriptor, so the
 * interface can only be recovered from a binder in the same process.
 */
package com.evrebex.myou;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.evrebex.myou.update.model.Update;

/**
 * The download service's interface. The service and the app share one process, so the binder is
 * always the local one.
 */
public interface IDownloadInterface extends IInterface {

    void registerCallback(IDownloadListener cb) throws RemoteException;

    void unregisterCallback(IDownloadListener cb) throws RemoteException;

    void startDownload(int type, Update update) throws RemoteException;

    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException;

    /**
     * Subclasses supply the interface methods, and the service returns this object as its binder.
     */
    abstract class Stub extends Binder implements IDownloadInterface {
        private static final String DESCRIPTOR = "com.evrebex.myou.IDownloadInterface";

        public Stub() {
            // Without this call, queryLocalInterface would not find the stub, and asInterface
            // would return null.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and also for a binder that has no local interface under
         * this descriptor.
         */
        public static IDownloadInterface asInterface(IBinder binder) {
            return binder == null ? null : (IDownloadInterface) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
