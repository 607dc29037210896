package app.api.task;

import android.os.RemoteException;

/**
 * The remote call of an API method: runs on the client and completes the source.
 */
public interface RemoteInvoker {
    void accept(h1.c_2 client, H1.e_2 source) throws RemoteException;
}
