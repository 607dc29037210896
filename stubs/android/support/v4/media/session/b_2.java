// Stand-in for the R8-merged library class android.support.v4.media.session.b_2: its static
// O(context), which asks the system to bind the quick-settings tile so that it refreshes, and K and J (below).
package android.support.v4.media.session;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.service.quicksettings.TileService;

import androidx.core.graphics.TypefaceCompatUtil;

import com.intrepid.vpn.IntrepidTileService;

import java.nio.MappedByteBuffer;

public final class b_2 {
    public static void O(Context context) {
        try {
            TileService.requestListeningState(context, new ComponentName(context, IntrepidTileService.class));
        } catch (Throwable ignored) {
            // The tile is not added, or the system refuses the request; it refreshes when shown.
        }
    }

    // K maps a font file's uri into memory (emoji font loading), handed on to androidx.core's TypefaceCompatUtil.
    public static MappedByteBuffer K(Context context, Uri uri) {
        return (MappedByteBuffer) TypefaceCompatUtil.mmap(context, null, uri);
    }

    // J is Kotlin's listOf(element): a one-element list, as VpnUtils.buildConfig reads a one-line config.
    public static java.util.List<Object> J(Object element) {
        return kotlin.collections.CollectionsKt.listOf(element);
    }
}
