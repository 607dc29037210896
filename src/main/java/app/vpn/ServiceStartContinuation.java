/*
 * Runs the service's refreshState as a coroutine body. invoke obtains a new instance from create,
 * which keeps the same service and takes the given continuation as parent, then runs that instance
 * immediately.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import ralrolix.group.wireguard_flutter.VpnForegroundService;

public final class ServiceStartContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final VpnForegroundService service;

    public ServiceStartContinuation(
            VpnForegroundService vpnForegroundService, Continuation continuation) {
        super(2, continuation);
        this.service = vpnForegroundService;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        ServiceStartContinuation task =
                (ServiceStartContinuation) create(coroutineScope, continuation);
        Unit unit = Unit.INSTANCE;
        // invokeSuspend's result is ignored, so invoke always returns Unit.
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Only the service is carried over; the scope passed in has no effect.
        return new ServiceStartContinuation(this.service, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // If the coroutine is resumed with a failure, the exception is rethrown and refreshState
        // is skipped.
        ResultKt.throwOnFailure(obj);
        this.service.refreshState();
        return Unit.INSTANCE;
    }
}
