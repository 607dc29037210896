// Stand-in for Material's TextInputLayout: i is the frame that holds the edit text.
package com.google.android.material.textfield;

import android.widget.FrameLayout;

public class TextInputLayout {
    public FrameLayout i;
}
