/*
 * Wraps a single call to the service's refreshState as a coroutine body. invoke builds a fresh
 * copy through create, bound to the same service and using the supplied continuation as parent,
 * and runs it straight away.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import ralrolix.group.wireguard_flutter.VpnForegroundService;

public final class ServiceRestartContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final VpnForegroundService service;

    public ServiceRestartContinuation(
            VpnForegroundService vpnForegroundService, Continuation continuation) {
        super(2, continuation);
        this.service = vpnForegroundService;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        ServiceRestartContinuation task =
                (ServiceRestartContinuation) create(coroutineScope, continuation);
        Unit unit = Unit.INSTANCE;
        // invoke always returns Unit, whatever invokeSuspend produced.
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // The scope argument is ignored; only the service carries over to the copy.
        return new ServiceRestartContinuation(this.service, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failure result passed in is rethrown here, before refreshState is reached.
        ResultKt.throwOnFailure(obj);
        this.service.refreshState();
        return Unit.INSTANCE;
    }
}
