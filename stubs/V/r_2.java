// Stand-in for androidx.core's SoftwareKeyboardControllerCompat implementation for API 30+ (R8 name V.r_2, a
// merged class whose first argument picks the role): it keeps the view it controls.
package V;

import android.view.View;

public final class r_2 {
    public final int a;
    public final View b;

    public r_2(int type, View view) {
        this.a = type;
        this.b = view;
    }
}
