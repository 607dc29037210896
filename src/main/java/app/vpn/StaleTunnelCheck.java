package app.vpn;

import android.util.Log;
import app.vpn2.VpnUtils;
import app.vpn3.BooleanDispatchRunnable;
import com.intrepid.vpn.MainActivity;
import io.flutter.plugin.common.MethodChannel;
import java.lang.reflect.Field;

/**
 * Answers isRunningTunnelStale: off the main thread it compares the running tunnel's config with
 * the given config text, then answers on the main thread.
 */
public final class StaleTunnelCheck implements Runnable {
    public final MainActivity activity;
    public final String configText;
    public final MethodChannel.Result result;

    public StaleTunnelCheck(MainActivity activity, String configText, MethodChannel.Result result) {
        this.activity = activity;
        this.configText = configText;
        this.result = result;
    }

    @Override
    public final void run() {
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
                stale = !running.equals(VpnUtils.buildConfig(activity, configText));
            } catch (Throwable t) {
                // A config that does not parse cannot be the one running.
                stale = true;
            }
        }
        activity.runOnUiThread(new BooleanDispatchRunnable(result, stale));
    }
}
