// Stand-in for the native (Go) part of the AmneziaWG library. A device-level library can't be had here: this
// keeps one record per handle (userspace config, byte counters that stay 0 as no traffic passes), opens no TUN device and
// binds no UDP socket, so the socket calls answer -1 ("no socket") for every handle.
package org.amnezia.awg;

import java.util.HashMap;
import java.util.Map;

public final class GoBackend {
    private static final class Handle {
        String settings;
        long rx;
        long tx;

        Handle(String settings) {
            this.settings = settings;
        }
    }

    private static final Map<Integer, Handle> handles = new HashMap<>();
    private static int nextHandle;

    private GoBackend() {}

    public static synchronized int awgTurnOn(String ifName, int tunFd, String settings) {
        if (ifName == null || settings == null || !settings.contains("private_key=")) return -1;
        int handle = nextHandle++;
        handles.put(handle, new Handle(settings));
        return handle;
    }

    public static synchronized void awgTurnOff(int handle) {
        handles.remove(handle);
    }

    public static synchronized int awgGetSocketV4(int handle) {
        return -1;
    }

    public static synchronized int awgGetSocketV6(int handle) {
        return -1;
    }

    public static synchronized int awgUpdateTunnelPeers(int handle, String settings) {
        Handle h = handles.get(handle);
        if (h == null) return -1;
        h.settings = settings;
        return 0;
    }

    public static synchronized String awgGetConfig(int handle) {
        Handle h = handles.get(handle);
        if (h == null) return null;
        return h.settings + "rx_bytes=" + h.rx + "\ntx_bytes=" + h.tx + "\n";
    }
}
