package app.fragment;

import android.os.Bundle;

/**
 * A saved state waiting to be restored through its saver.
 */
public final class StateHolder {
    public final StateSaver stateSaver;
    public Bundle savedState;

    public StateHolder(StateSaver stateSaver, Bundle savedState) {
        this.stateSaver = stateSaver;
        this.savedState = savedState;
    }
}
