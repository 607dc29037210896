package app.vpn;

import app.continuation.TaskContinuation;
import app.coroutines.SuspendTask;
import app.functions.BinaryFunction;
import app.result.UnitValue;
import app.scope.TaskScope;
import app.support.EmojiCompatAdapter;
import ralrolix.group.wireguard_flutter.VpnForegroundService;

/**
 * Calls refreshState on the held service once per invoke. A copy made by create shares the service
 * reference.
 */
public final class ServiceRestartContinuation extends SuspendTask implements BinaryFunction {
    public final VpnForegroundService service;

    public ServiceRestartContinuation(
            VpnForegroundService vpnForegroundService, TaskContinuation continuation) {
        super(continuation);
        this.service = vpnForegroundService;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        TaskScope coroutineScope = (TaskScope) obj;
        TaskContinuation continuation = (TaskContinuation) obj2;
        ServiceRestartContinuation task =
                (ServiceRestartContinuation) create(continuation, coroutineScope);
        UnitValue unit = UnitValue.INSTANCE;
        // invoke always returns UnitValue, whatever invokeSuspend produced.
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final TaskContinuation create(TaskContinuation continuation, Object obj) {
        return new ServiceRestartContinuation(this.service, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        EmojiCompatAdapter.throwOnFailure(obj);
        this.service.refreshState();
        return UnitValue.INSTANCE;
    }
}
