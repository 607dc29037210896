// Stand-in for the R8-merged library class android.support.v4.media.session.b_2: its static
// O(context), which asks the system to bind the quick-settings tile so that it refreshes.
package android.support.v4.media.session;

import android.content.ComponentName;
import android.content.Context;
import android.service.quicksettings.TileService;

import com.intrepid.vpn.IntrepidTileService;

public final class b_2 {
    public static void O(Context context) {
        try {
            TileService.requestListeningState(context, new ComponentName(context, IntrepidTileService.class));
        } catch (Throwable ignored) {
            // The tile is not added, or the system refuses the request; it refreshes when shown.
        }
    }
}
