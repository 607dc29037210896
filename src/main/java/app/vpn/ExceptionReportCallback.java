package app.vpn;

import io.flutter.plugin.common.MethodChannel;

/**
 * Coroutine body that reports a Throwable's message through getStatus.
 */
public final class ExceptionReportCallback extends M2.g_2 implements S2.c_2 {
    public final TunnelService vpnService;
    public final MethodChannel.Result config;
    public final Throwable cause;

    public ExceptionReportCallback(TunnelService wireGuardPlugin, MethodChannel.Result resourceReleaser, Throwable th, K2.d_2 continuation) {
        super(continuation);
        this.vpnService = wireGuardPlugin;
        this.config = resourceReleaser;
        this.cause = th;
    }

    @Override
    public final Object f(Object coroutineScope, Object continuation) {
        return ((ExceptionReportCallback) i((K2.d_2) continuation, (k4.s_2) coroutineScope)).k(G2.n_2.a);
    }

    @Override
    public final K2.d_2 i(K2.d_2 continuation, Object obj) {
        return new ExceptionReportCallback(this.vpnService, this.config, this.cause, continuation);
    }

    @Override
    public final Object k(Object obj) {
        p1.a_2.X(obj);
        // String.valueOf turns a null message into the text "null", so getStatus always receives a
        // non-null string.
        this.vpnService.replyError(this.config, String.valueOf(this.cause.getMessage()));
        return G2.n_2.a;
    }
}
