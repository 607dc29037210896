// Stand-in for Play services' BaseImplementation.ApiMethodImpl (R8 name d1.g_2): n0 runs the call on the client,
// o0 fails it with a status.
package d1;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public abstract class g_2 extends BasePendingResult {
    public abstract void n0(h1.c_2 client) throws RemoteException;

    public final void o0(Status status) {
        setResult(status);
    }
}
