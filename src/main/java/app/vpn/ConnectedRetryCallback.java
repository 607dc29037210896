package app.vpn;

import app.vpn2.VpnUtils;

/**
 * Same steps as ConnectedCallback: stats start first, then the status becomes "connected".
 */
public final class ConnectedRetryCallback extends M2.g_2 implements S2.c_2 {
    public final TunnelService vpnService;

    public ConnectedRetryCallback(TunnelService wireGuardPlugin, K2.d_2 continuation) {
        super(continuation);
        this.vpnService = wireGuardPlugin;
    }

    @Override
    public final Object f(Object coroutineScope, Object continuation) {
        return ((ConnectedRetryCallback) i((K2.d_2) continuation, (k4.s_2) coroutineScope)).k(G2.n_2.a);
    }

    /**
     * The second argument is ignored, and each run gets a fresh instance.
     */
    @Override
    public final K2.d_2 i(K2.d_2 continuation, Object obj) {
        return new ConnectedRetryCallback(this.vpnService, continuation);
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
