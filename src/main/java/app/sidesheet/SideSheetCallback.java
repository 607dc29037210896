package app.sidesheet;

import android.view.View;

import app.vpn.VpnTaskRunnable;

/**
 * Keeps a side sheet settling toward targetState by posting VpnTaskRunnable(8, this) on the sheet's view.
 */
public final class SideSheetCallback {
    public final Object behavior;
    public final View view;
    public int targetState;
    public boolean settlingPosted;

    public SideSheetCallback(Object behavior, View view) {
        this.behavior = behavior;
        this.view = view;
    }

    public void continueSettling(int state) {
        targetState = state;
        if (!settlingPosted) {
            view.postOnAnimation(new VpnTaskRunnable(8, this));
            settlingPosted = true;
        }
    }
}
