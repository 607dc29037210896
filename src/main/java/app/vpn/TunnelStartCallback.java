package app.vpn;

/**
 * Coroutine body that records the tunnel just started.
 */
public final class TunnelStartCallback extends M2.g_2 implements S2.c_2 {
    public final TunnelService vpnService;
    public final String tunnelName;

    public TunnelStartCallback(K2.d_2 continuation, TunnelService wireGuardPlugin, String str) {
        super(continuation);
        this.vpnService = wireGuardPlugin;
        this.tunnelName = str;
    }

    @Override
    public final Object f(Object coroutineScope, Object continuation) {
        return ((TunnelStartCallback) i((K2.d_2) continuation, (k4.s_2) coroutineScope)).k(G2.n_2.a);
    }

    @Override
    public final K2.d_2 i(K2.d_2 continuation, Object obj) {
        return new TunnelStartCallback(continuation, this.vpnService, this.tunnelName);
    }

    /**
     * saveLastUsed receives the plugin's own tunnelName first and this callback's tunnelName
     * second. The third argument is always null.
     */
    @Override
    public final Object k(Object obj) {
        p1.a_2.X(obj);
        this.vpnService.saveLastUsed(this.vpnService.tunnelName, this.tunnelName, null);
        return G2.n_2.a;
    }
}
