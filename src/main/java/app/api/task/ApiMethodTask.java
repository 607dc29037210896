/*
 * Runs one remote method against an ApiConnection and routes its outcome, or any failure, to the
 * H1.e_2 completion source. The constructor fixes the task type and refuses type 2 when method.c
 * is set, the same flag shouldAutoResolve later returns. execute takes a RemoteInvoker from
 * method.e.d and hands it the connection's client and the completion source. A remote error
 * becomes a Status and goes through setFailure, while a runtime error goes straight to the source.
 * setResultCallback records the source in the tracker's taskSources map and attaches a listener to
 * its task.
 */
package app.api.task;

import android.os.DeadObjectException;
import android.os.RemoteException;

import app.vpn2.VpnUtils;

import com.google.android.gms.common.api.Status;

import java.util.Map;

public final class ApiMethodTask extends ApiTaskBase {
    public final VpnUtils requirements;
    public final H1.e_2 completionSource;
    public final O1.d_2 method;

    public ApiMethodTask(
        int type,
        O1.d_2 callable,
        H1.e_2 source,
        VpnUtils requirements) {

        super(type);
        this.completionSource = source;
        this.method = callable;
        this.requirements = requirements;

        if (type == 2 && callable.c) {
            throw new IllegalArgumentException(
                "Best-effort write calls cannot pass methods that should auto-resolve missing features."
            );
        }
    }

    @Override
    public final void setFailure(Status status) {
        h1.e_2 exception = null;
        // A Status whose h field is non-null is wrapped as h1.m_2 and any other as h1.e_2, so the
        // source receives exactly one exception either way.
        if (status.h != null) {
            exception = new h1.m_2(status);
        } else {
            exception = new h1.e_2(status);
        }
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
            RemoteInvoker remoteCall = (RemoteInvoker) ((O1.d_2) this.method.e).d;
            remoteCall.accept(connection.client, this.completionSource);
        } catch (DeadObjectException deadObjectException) {
            // A dead binder is rethrown without touching the completion source, which leaves the
            // source open for whoever catches the exception.
            throw deadObjectException;
        } catch (RemoteException remoteException) {
            setFailure(CoroutineScopeHolder.toStatus(remoteException));
        } catch (RuntimeException runtimeException) {
            this.completionSource.c(runtimeException);
        }
    }

    @Override
    public final void setResultCallback(WgTunnel tracker, boolean forceCompletion) {
        Map sources = (Map) tracker.taskSources;
        // The map is keyed by the completion source, so a second call for the same task replaces
        // its forceCompletion value; the entry is stored before the listener is attached below.
        sources.put(this.completionSource, forceCompletion);
        H1.h task = this.completionSource.a;
        A0.d_2 listener = new A0.d_2(tracker, this.completionSource);
        R.b_2 executor = H1.f_2.a;
        H1.g_2 entry = new H1.g_2(executor, listener);
        ((F0.f_2) task.d).g(entry);
        task.f();
    }

    @Override
    public final boolean shouldAutoResolve(ApiConnection connection) {
        return this.method.c;
    }

    @Override
    public final g1.c_2[] getRequiredFeatures(ApiConnection connection) {
        return (g1.c_2[]) this.method.d;
    }
}
