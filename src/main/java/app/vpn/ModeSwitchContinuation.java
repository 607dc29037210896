package app.vpn;

import app.continuation.TaskContinuation;
import app.coroutines.SuspendTask;
import app.functions.BinaryFunction;
import app.result.UnitValue;
import app.scope.TaskScope;
import app.support.EmojiCompatAdapter;

/**
 * One suspend-lambda class for seven modes. Modes 0 and 1 emit "ALWAYS_ON", 2 and 3 emit "UP", and
 * 4 and above emit "DOWN".
 */
public final class ModeSwitchContinuation extends SuspendTask implements BinaryFunction {
    public final int mode;

    public ModeSwitchContinuation(TaskContinuation continuation, int mode) {
        super(continuation);
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int mode = this.mode;
        TaskScope coroutineScope = (TaskScope) obj;
        TaskContinuation continuation = (TaskContinuation) obj2;
        // Each mode builds a fresh instance through create and runs it at once, with UnitValue as
        // the resumed value.
        switch (mode) {
            case 0: {
                return ((ModeSwitchContinuation) create(continuation, coroutineScope))
                        .invokeSuspend(UnitValue.INSTANCE);
            }
            // Only mode 1 discards invokeSuspend's result and always returns UnitValue. The other
            // modes pass that result through, and it is null when no emitter is set.
            case 1: {
                 ModeSwitchContinuation modeSwitchContinuation = (ModeSwitchContinuation) create(continuation, coroutineScope);
                 UnitValue unit = UnitValue.INSTANCE;
                 modeSwitchContinuation.invokeSuspend(unit);
                 return unit;
            }
            case 2: {
                return ((ModeSwitchContinuation) create(continuation, coroutineScope))
                        .invokeSuspend(UnitValue.INSTANCE);
            }
            case 3: {
                return ((ModeSwitchContinuation) create(continuation, coroutineScope))
                        .invokeSuspend(UnitValue.INSTANCE);
            }
            case 4: {
                return ((ModeSwitchContinuation) create(continuation, coroutineScope))
                        .invokeSuspend(UnitValue.INSTANCE);
            }
            case 5: {
                return ((ModeSwitchContinuation) create(continuation, coroutineScope))
                        .invokeSuspend(UnitValue.INSTANCE);
            }
            default: {
                return ((ModeSwitchContinuation) create(continuation, coroutineScope))
                        .invokeSuspend(UnitValue.INSTANCE);
            }
        }
    }

    @Override
    public final TaskContinuation create(TaskContinuation continuation, Object obj) {
        switch (mode) {
            case 0:
                return new ModeSwitchContinuation(continuation, 0);
            case 1:
                return new ModeSwitchContinuation(continuation, 1);
            case 2:
                return new ModeSwitchContinuation(continuation, 2);
            case 3:
                return new ModeSwitchContinuation(continuation, 3);
            case 4:
                return new ModeSwitchContinuation(continuation, 4);
            case 5:
                return new ModeSwitchContinuation(continuation, 5);
            // Any mode above 5 becomes 6. The default branches in every switch treat them all the
            // same way.
            default:
                return new ModeSwitchContinuation(continuation, 6);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (mode) {
            case 0: {
                // throwOnFailure runs before any emit, so if it throws, no status is sent.
                EmojiCompatAdapter.throwOnFailure(obj);
                VpnStateHandler statusEmitter = TunnelService.statusEmitter;
                if (statusEmitter != null) {
                    statusEmitter.h("ALWAYS_ON");
                    return UnitValue.INSTANCE;
                }
                // With no emitter set, this returns null rather than UnitValue, and invoke passes
                // that null on to its caller.
                return null;
            }
            case 1: {
                EmojiCompatAdapter.throwOnFailure(obj);
                VpnStateHandler tunnelService = TunnelService.statusEmitter;
                if (tunnelService != null) {
                    tunnelService.h("ALWAYS_ON");
                }
                return UnitValue.INSTANCE;
            }
            case 2: {
                EmojiCompatAdapter.throwOnFailure(obj);
                VpnStateHandler statusEmitter2 = TunnelService.statusEmitter;
                if (statusEmitter2 != null) {
                    statusEmitter2.h("UP");
                    return UnitValue.INSTANCE;
                }
                return null;
            }
            case 3: {
                EmojiCompatAdapter.throwOnFailure(obj);
                VpnStateHandler statusEmitter3 = TunnelService.statusEmitter;
                if (statusEmitter3 != null) {
                    statusEmitter3.h("UP");
                    return UnitValue.INSTANCE;
                }
                return null;
            }
            case 4: {
                EmojiCompatAdapter.throwOnFailure(obj);
                VpnStateHandler statusEmitter4 = TunnelService.statusEmitter;
                if (statusEmitter4 != null) {
                    statusEmitter4.h("DOWN");
                    return UnitValue.INSTANCE;
                }
                return null;
            }
            case 5: {
                EmojiCompatAdapter.throwOnFailure(obj);
                VpnStateHandler statusEmitter5 = TunnelService.statusEmitter;
                if (statusEmitter5 != null) {
                    statusEmitter5.h("DOWN");
                    return UnitValue.INSTANCE;
                }
                return null;
            }
            default: {
                EmojiCompatAdapter.throwOnFailure(obj);
                VpnStateHandler statusEmitter6 = TunnelService.statusEmitter;
                if (statusEmitter6 != null) {
                    statusEmitter6.h("DOWN");
                    return UnitValue.INSTANCE;
                }
                return null;
            }
        }
    }
}
