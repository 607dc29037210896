/*
 * Coroutine body that records the tunnel last used. When it runs, it passes the service's
 * tunnelName, read at that moment rather than at construction, together with the config text
 * captured earlier, to saveLastUsed. create makes a fresh instance per run with the same service
 * and text, and invoke runs invokeSuspend on that copy with Unit.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class TunnelStartCallback extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TunnelService vpnService;
    public final String configText;

    /**
     * Unlike the sibling callbacks, this constructor takes the continuation first, and create
     * keeps that argument order when it copies.
     */
    public TunnelStartCallback(Continuation continuation, TunnelService service, String configText) {
        super(2, continuation);
        this.vpnService = service;
        this.configText = configText;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((TunnelStartCallback) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new TunnelStartCallback(continuation, this.vpnService, this.configText);
    }

    /**
     * saveLastUsed receives the plugin's own tunnelName first and this callback's config text
     * second. The third argument is always null.
     */
    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        this.vpnService.saveLastUsed(this.vpnService.tunnelName, this.configText, null);
        return Unit.INSTANCE;
    }
}
