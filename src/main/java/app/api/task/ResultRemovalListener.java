package app.api.task;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

/**
 * Drops a pending result from its tracker once the result is set.
 */
public final class ResultRemovalListener implements BasePendingResult.StatusListener {
    public final WgTunnel tracker;
    public final BasePendingResult result;

    public ResultRemovalListener(WgTunnel tracker, BasePendingResult result) {
        this.tracker = tracker;
        this.result = result;
    }

    @Override
    public void onComplete(Status status) {
        tracker.pendingResults.remove(result);
    }
}
