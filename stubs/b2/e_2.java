// Stand-in for androidx.core's SoftwareKeyboardControllerCompat implementation below API 30 (R8 name b2.e_2, a
// merged class whose first argument picks the role): it keeps the view it controls.
package b2;

import android.view.View;

public final class e_2 {
    public final int a;
    public final View b;

    public e_2(int type, View view) {
        this.a = type;
        this.b = view;
    }
}
