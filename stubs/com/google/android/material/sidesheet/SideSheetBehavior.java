// Stand-in for Material's SideSheetBehavior: i is its drag helper, h its state (2 is settling), r sets the state.
package com.google.android.material.sidesheet;

import app.customview.ViewDragState;

public class SideSheetBehavior {
    public ViewDragState i;
    public int h;

    public void r(int state) {
        h = state;
    }
}
