package androidx.car.app.utils;

import android.util.Log;
import app.vpn.TunnelService;
import app.vpn2.VpnUtils;
import app.vpn3.BooleanDispatchRunnable;
import com.intrepid.vpn.MainActivity;
import io.flutter.plugin.common.MethodChannel;
import java.lang.reflect.Field;

/**
 * Runnables merged into one class, kind naming the body; only kind 2 is called. It answers
 * isRunningTunnelStale: off the main thread it compares the running tunnel's config with the given
 * config text, then answers on the main thread.
 */
public final class b_2 implements Runnable {
    public final Object a;
    public final Object b;
    public final Object c;
    public final int kind;

    public b_2(Object a, Object b, Object c, int kind) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity activity = (MainActivity) this.a;
        Object running = null;
        try {
            // The backend keeps the running tunnel's parsed config in its field "c", null when down.
            Field field = N4.c_2.class.getDeclaredField("c");
            field.setAccessible(true);
            Object backend = TunnelService.activeBackend;
            running = backend instanceof N4.c_2 ? field.get(backend) : null;
        } catch (Throwable t) {
            Log.w("MainActivity", "Running config unreadable: " + t.getMessage());
        }
        boolean stale;
        if (running == null) {
            // With no tunnel running there is nothing to be stale.
            stale = false;
        } else {
            try {
                // Parsed as a start parses it, so equal texts give equal configs.
                stale = !running.equals(VpnUtils.buildConfig(activity, (String) this.b));
            } catch (Throwable t) {
                // A config that does not parse cannot be the one running.
                stale = true;
            }
        }
        activity.runOnUiThread(new BooleanDispatchRunnable((MethodChannel.Result) this.c, stale));
    }
}
