/*
 * Runs a d1.g_2 pending call on the connection's client through n0 and reports any failure back
 * into it through o0 as a Status. Remote errors become status code 8 carrying their message, and
 * other runtime errors become code 10 via setException. An IllegalStateException from o0 while
 * reporting is logged under ApiCallRunner and dropped. setResultCallback stores the pending result
 * in the tracker's pendingResults map and then registers a ResultRemovalListener on it.
 */
package app.api.task;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.Map;

public final class ResultCallbackTask extends CoroutineScopeHolder {
    public final d1.g_2 pendingResult;

    public ResultCallbackTask(d1.g_2 pendingResult) {
        super(1);
        this.pendingResult = pendingResult;
    }

    @Override
    public final void setFailure(Status status) {
        try {
            this.pendingResult.o0(status);
        } catch (IllegalStateException e) {
            Log.w("ApiCallRunner", "Exception reporting failure", e);
        }
    }

    @Override
    public final void setException(Exception exc) {
        // For new IllegalArgumentException("bad") the status is code 10 with the message
        // "IllegalArgumentException: bad".
        Status status = new Status(10, exc.getClass().getSimpleName() + ": " + exc.getLocalizedMessage(), null, null);
        try {
            this.pendingResult.o0(status);
        } catch (IllegalStateException e) {
            Log.w("ApiCallRunner", "Exception reporting failure", e);
        }
    }

    @Override
    public final void execute(ApiConnection connection) throws DeadObjectException {
        try {
            d1.g_2 call = this.pendingResult;
            h1.c_2 client = connection.client;
            try {
                // lets the checked catches below compile
                if (false) {
                    throw (DeadObjectException) null;
                }
                call.n0(client);
            } catch (DeadObjectException e) {
                call.o0(new Status(8, e.getLocalizedMessage(), null, null));
                throw e;
            } catch (RemoteException e2) {
                call.o0(new Status(8, e2.getLocalizedMessage(), null, null));
            }
        } catch (RuntimeException e3) {
            // This also catches an IllegalStateException that o0 throws inside the remote-error
            // branches and turns it into a code 10 status; a rethrown DeadObjectException is
            // checked, so it passes through.
            setException(e3);
        }
    }

    @Override
    public final void setResultCallback(WgTunnel tracker, boolean forceCompletion) {
        Map results = (Map) tracker.pendingResults;
        BasePendingResult result = this.pendingResult;
        results.put(result, forceCompletion);
        result.i0(new ResultRemovalListener(tracker, result));
    }
}
