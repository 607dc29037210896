// Stand-in for androidx.core's ContextCompat under R8's name A1.e_2: u is startForegroundService, handed on to
// the served androidx.core.
package A1;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public final class e_2 {
    public static void u(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }
}
