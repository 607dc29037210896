// Stand-in for a Material time-picker view R8 named e_2: e() is its posted refresh, a no-op here.
package com.google.android.material.timepicker;

public class e_2 {
    public void e() {
    }
}
