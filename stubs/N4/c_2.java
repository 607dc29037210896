// Stand-in for the AmneziaWG library's Go backend under R8's name (app.backend.AwgBackend, backend.AwgBackend).
// It keeps one running tunnel: its config (c), the tunnel (d) and the native handle (e, -1 for none); the app
// reads these and the static h (the VpnService future) and i (the always-on callback) by name through reflection.
// The native side is org.amnezia.awg.GoBackend; no TUN device is opened.
package N4;

import android.content.Context;
import android.content.Intent;
import app.backend.BackendException;
import app.backend.TunnelState;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import org.amnezia.awg.GoBackend;
import org.amnezia.awg.backend.AbstractBackend;
import org.amnezia.awg.backend.Statistics;

public class c_2 extends AbstractBackend {
    public static volatile CompletableFuture<AbstractBackend.VpnService> h = new CompletableFuture<>();
    public static volatile Runnable i;

    public O4.b_2 c;
    public j_2 d;
    public int e = -1;
    protected final Context f;

    protected c_2(Context context) {
        this.f = context;
    }

    @Override
    public Set<String> getRunningTunnelNames() {
        j_2 tunnel = d;
        return tunnel != null ? Collections.singleton(tunnel.getName()) : Collections.emptySet();
    }

    public Set<String> a() {
        return getRunningTunnelNames();
    }

    public O4.b_2 getConfig() {
        return c;
    }

    @Override
    public TunnelState getState(j_2 tunnel) {
        return tunnel != null && tunnel == d ? TunnelState.UP : TunnelState.DOWN;
    }

    @Override
    public Statistics getStatistics(j_2 tunnel) {
        if (tunnel == null || tunnel != d || e == -1) return new Statistics(0, 0);
        long rx = 0;
        long tx = 0;
        String uapi = GoBackend.awgGetConfig(e);
        if (uapi != null) {
            for (String line : uapi.split("\n")) {
                if (line.startsWith("rx_bytes=")) rx += Long.parseLong(line.substring(9));
                else if (line.startsWith("tx_bytes=")) tx += Long.parseLong(line.substring(9));
            }
        }
        return new Statistics(rx, tx);
    }

    @Override
    public synchronized TunnelState setState(j_2 tunnel, TunnelState state, O4.b_2 config) throws BackendException {
        TunnelState original = getState(tunnel);
        // Bringing down a tunnel that isn't the running one, or repeating the running state, changes nothing.
        if (state == original && (state == TunnelState.DOWN || config == c)) return original;
        if (state == TunnelState.UP) {
            if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            if (d != null && d != tunnel) setState(d, TunnelState.DOWN, null);
            if (android.net.VpnService.prepare(f) != null) {
                throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
            }
            if (!h.isDone() && f.startService(new Intent(f, AbstractBackend.VpnService.class)) == null) {
                throw new BackendException(BackendException.Reason.UNABLE_TO_START_VPN);
            }
            h.thenAccept(service -> service.setOwner(this));
            int handle = GoBackend.awgTurnOn(tunnel.getName(), -1, config.buildConfig(config));
            if (handle < 0) throw new BackendException(BackendException.Reason.GO_ACTIVATION_ERROR_CODE);
            if (e != -1) GoBackend.awgTurnOff(e);
            c = config;
            d = tunnel;
            e = handle;
        } else {
            if (e != -1) GoBackend.awgTurnOff(e);
            c = null;
            d = null;
            e = -1;
        }
        tunnel.onStateChange(state);
        return state;
    }
}
