/*
 * Coroutine body with the same steps as ConnectedCallback: start stats on the TunnelService, then
 * set its status to "connected". invoke builds a fresh copy via create, tied to the caller's
 * continuation, and runs invokeSuspend with Unit; the service reference is the only state carried
 * between copies.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ConnectedRetryCallback extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TunnelService vpnService;

    public ConnectedRetryCallback(TunnelService service, Continuation continuation) {
        super(2, continuation);
        this.vpnService = service;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((ConnectedRetryCallback) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    /**
     * The scope argument is ignored, and each run gets a fresh instance.
     */
    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ConnectedRetryCallback(this.vpnService, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed resume value is rethrown here, so stats and status stay untouched.
        ResultKt.throwOnFailure(obj);
        this.vpnService.startStats();
        this.vpnService.setStatus("connected");
        return Unit.INSTANCE;
    }
}
