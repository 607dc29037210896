/*
 * Coroutine body that starts stats on the TunnelService and then sets its status to "connected",
 * in that order. invoke builds a fresh copy through create, bound to the caller's continuation,
 * and runs invokeSuspend on it with Unit, so the service reference is the only state shared
 * between runs.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ConnectedCallback extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TunnelService vpnService;

    public ConnectedCallback(TunnelService service, Continuation continuation) {
        super(2, continuation);
        this.vpnService = service;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((ConnectedCallback) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    /**
     * The scope argument is ignored. Each run gets a fresh instance carrying the same plugin.
     */
    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ConnectedCallback(this.vpnService, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed resume value is rethrown here, so neither service call runs in that case.
        ResultKt.throwOnFailure(obj);
        this.vpnService.startStats();
        this.vpnService.setStatus("connected");
        return Unit.INSTANCE;
    }
}
