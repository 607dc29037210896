/*
 * Completes its completion source's task with FALSE when executed against a connection, and the
 * type passed to the base is fixed at 4. execute calls doRemove. Remote errors become a Status
 * through CoroutineScopeHolder.toStatus and are reported via setFailure, and runtime errors go
 * straight to the source. setResultCallback is empty, so nothing is tracked afterwards, and when
 * their lookups don't throw, shouldAutoResolve returns false and getRequiredFeatures returns null.
 */
package app.api.task;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public final class ListenerRemovalTask extends ApiTaskBase {
    public final H1.e_2 completionSource;

    public ListenerRemovalTask(H1.e_2 taskCompletionSource) {
        super(4);
        this.completionSource = taskCompletionSource;
    }

    @Override
    public final void setFailure(Status status) {
        h1.e_2 exception = new h1.e_2(status);
        this.completionSource.c(exception);
    }

    @Override
    public final void setException(Exception exception) {
        this.completionSource.c(exception);
    }

    @Override
    public final void execute(ApiConnection connection) throws DeadObjectException {
        try {
            // lets the checked catches below compile
            if (false) {
                throw (DeadObjectException) null;
            }
            doRemove(connection);
        } catch (DeadObjectException e) {
            // Unlike ApiMethodTask, a dead binder is reported to the source first and then
            // rethrown, so the task is settled even though the caller still sees the exception.
            setFailure(CoroutineScopeHolder.toStatus(e));
            throw e;
        } catch (RemoteException remoteException) {
            setFailure(CoroutineScopeHolder.toStatus(remoteException));
        } catch (RuntimeException e2) {
            this.completionSource.c(e2);
        }
    }

    @Override
    public final void setResultCallback(WgTunnel tracker, boolean forceCompletion) {
    }

    @Override
    public final boolean shouldAutoResolve(ApiConnection connection) {
        if (connection.listenerRegistrations.get(null) != null) {
            throw new ClassCastException();
        }
        return false;
    }

    @Override
    public final g1.c_2[] getRequiredFeatures(ApiConnection connection) {
        if (connection.listenerRegistrations.get(null) != null) {
            throw new ClassCastException();
        }
        return null;
    }

    public final void doRemove(ApiConnection connection) {
        if (connection.listenerRegistrations.remove(null) != null) {
            throw new ClassCastException();
        }
        H1.e_2 source = this.completionSource;
        Boolean result = Boolean.FALSE;
        H1.h task = source.a;
        // completes the task with FALSE unless it has already finished
        synchronized (task.b) {
            // The check and both writes share the lock on task.b, so of two racing completions
            // only the first stores its value, and a late call returns without reaching task.d.h.
            if (task.a) {
                return;
            }
            task.a = true;
            task.c = result;
        }
        ((F0.f_2) task.d).h(task);
    }
}
