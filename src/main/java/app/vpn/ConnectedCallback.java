package app.vpn;

import app.vpn2.VpnUtils;

/**
 * Coroutine body that marks the tunnel connected. Stats are started before the status is set to
 * "connected".
 */
public final class ConnectedCallback extends M2.g_2 implements S2.c_2 {
    public final TunnelService vpnService;

    public ConnectedCallback(TunnelService wireGuardPlugin, K2.d_2 continuation) {
        super(continuation);
        this.vpnService = wireGuardPlugin;
    }

    @Override
    public final Object f(Object coroutineScope, Object continuation) {
        return ((ConnectedCallback) i((K2.d_2) continuation, (k4.s_2) coroutineScope)).k(G2.n_2.a);
    }

    /**
     * The second argument is ignored. Each run gets a fresh instance carrying the same plugin.
     */
    @Override
    public final K2.d_2 i(K2.d_2 continuation, Object obj) {
        return new ConnectedCallback(this.vpnService, continuation);
    }

    @Override
    public final Object k(Object obj) {
        p1.a_2.X(obj);
        VpnUtils vpnUtils = TunnelService.backendFactory;
        this.vpnService.startStats();
        this.vpnService.setStatus("connected");
        return G2.n_2.a;
    }
}
