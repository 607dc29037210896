package app.vpn;

import app.continuation.TaskContinuation;
import app.coroutines.SuspendTask;
import app.functions.BinaryFunction;
import app.result.UnitValue;
import app.scope.TaskScope;
import app.support.EmojiCompatAdapter;
import ralrolix.group.wireguard_flutter.VpnForegroundService;

/**
 * Suspend task that calls refreshState on the service once per invoke. create keeps the same
 * service and binds only the new continuation.
 */
public final class ServiceStartContinuation extends SuspendTask implements BinaryFunction {
    public final VpnForegroundService service;

    public ServiceStartContinuation(
            VpnForegroundService vpnForegroundService, TaskContinuation continuation) {
        super(continuation);
        this.service = vpnForegroundService;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        TaskScope coroutineScope = (TaskScope) obj;
        TaskContinuation continuation = (TaskContinuation) obj2;
        ServiceStartContinuation task =
                (ServiceStartContinuation) create(continuation, coroutineScope);
        UnitValue unit = UnitValue.INSTANCE;
        // invokeSuspend's result is ignored, so invoke always returns UnitValue.
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final TaskContinuation create(TaskContinuation continuation, Object obj) {
        return new ServiceStartContinuation(this.service, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        EmojiCompatAdapter.throwOnFailure(obj);
        this.service.refreshState();
        return UnitValue.INSTANCE;
    }
}
