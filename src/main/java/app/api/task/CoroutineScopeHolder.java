package app.api.task;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

/**
 * The base of the API tasks: type tells them apart, and each reports a failure, an exception, runs on a connection
 * and registers with a tracker.
 */
public abstract class CoroutineScopeHolder {
    public final int type;

    public CoroutineScopeHolder(int type) {
        this.type = type;
    }

    /** Code 19 (remote exception) with the exception's class and message. */
    public static Status toStatus(RemoteException exception) {
        return new Status(19, exception.getClass().getSimpleName() + ": " + exception.getLocalizedMessage(), null, null);
    }

    public abstract void setFailure(Status status);

    public abstract void setException(Exception exception);

    public abstract void execute(ApiConnection connection) throws DeadObjectException;

    public abstract void setResultCallback(WgTunnel tracker, boolean forceCompletion);
}
