package app.vpn;

import io.flutter.plugin.common.MethodChannel;

/**
 * Same steps as UpCallback.
 */
public final class UpRetryCallback extends M2.g_2 implements S2.c_2 {
    public final TunnelService vpnService;
    public final MethodChannel.Result config;

    public UpRetryCallback(TunnelService wireGuardPlugin, MethodChannel.Result resourceReleaser, K2.d_2 continuation) {
        super(continuation);
        this.vpnService = wireGuardPlugin;
        this.config = resourceReleaser;
    }

    @Override
    public final Object f(Object coroutineScope, Object continuation) {
        return ((UpRetryCallback) i((K2.d_2) continuation, (k4.s_2) coroutineScope)).k(G2.n_2.a);
    }

    @Override
    public final K2.d_2 i(K2.d_2 continuation, Object obj) {
        return new UpRetryCallback(this.vpnService, this.config, continuation);
    }

    /**
     * Passes "UP" as a String to the shared handler's branch for ids other than 0, and skips it
     * when no handler is set. The reply with an empty string is sent in either case.
     */
    @Override
    public final Object k(Object obj) {
        p1.a_2.X(obj);
        VpnStateHandler vpnStateHandler = TunnelService.statusEmitter;
        if (vpnStateHandler != null) {
            vpnStateHandler.h("UP");
        }
        this.vpnService.replyWith(this.config, "");
        return G2.n_2.a;
    }
}
