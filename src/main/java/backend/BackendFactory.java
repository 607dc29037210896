package backend;

import android.content.Context;
import app.vpn2.VpnUtils;

/**
 * VpnUtils under the name VpnMethodHandler gives it.
 */
public interface BackendFactory {
    static boolean isVpnActive(Context context) {
        return VpnUtils.isVpnActive(context);
    }
}
