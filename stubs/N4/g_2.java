// Stand-in for the AmneziaWG library's default backend under R8's name (app.backend.DefaultAwgBackend).
package N4;

import android.content.Context;

public final class g_2 extends c_2 {
    public g_2(Context context, d_2 helper) {
        super(context);
    }
}
