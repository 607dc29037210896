// Stand-in for Play services' BasePendingResult: it keeps the status listeners that i0 adds and tells them the
// status once, when the result is set.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePendingResult {
    public interface StatusListener {
        void onComplete(Status status);
    }

    private final List<StatusListener> listeners = new ArrayList<>();
    public Status status;

    public final void i0(StatusListener listener) {
        Status done;
        synchronized (this) {
            done = status;
            if (done == null) {
                listeners.add(listener);
            }
        }
        if (done != null) {
            listener.onComplete(done);
        }
    }

    // Sets the result once; a second result throws IllegalStateException.
    protected final void setResult(Status result) {
        List<StatusListener> toTell;
        synchronized (this) {
            if (status != null) {
                throw new IllegalStateException("Results have already been set");
            }
            status = result;
            toTell = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (StatusListener listener : toTell) {
            listener.onComplete(result);
        }
    }
}
