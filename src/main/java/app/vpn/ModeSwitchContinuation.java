/*
 * Runs one of seven status notifications as a coroutine body, picked by the integer mode. invoke
 * asks create for a fresh instance tied to the given continuation, then calls that instance's
 * invokeSuspend at once. invokeSuspend reads the shared TunnelService.statusEmitter at the moment
 * it runs and hands it a fixed string: modes 0 and 1 send ALWAYS_ON, modes 2 and 3 send UP, and
 * every other mode sends DOWN. Each copy inherits mode, and no other state is kept between runs.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ModeSwitchContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Picks the branch in invoke, create and invokeSuspend; it is fixed at construction, so one
     * instance always sends the same status string.
     */
    public final int mode;

    public ModeSwitchContinuation(Continuation continuation, int mode) {
        // The arity 2 passed to SuspendLambda matches the two arguments of Function2, the scope
        // and the continuation that invoke receives.
        super(2, continuation);
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int mode = this.mode;
        // The scope is only handed on to create, which ignores it; the continuation becomes the
        // parent of the new instance.
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        // Each mode builds a fresh instance through create and runs it at once, with Unit as
        // the resumed value.
        switch (mode) {
            case 0: {
                return ((ModeSwitchContinuation) create(coroutineScope, continuation))
                        .invokeSuspend(Unit.INSTANCE);
            }
            // Only mode 1 discards invokeSuspend's result and always returns Unit. The other
            // modes pass that result through, and it is null when no emitter is set.
            case 1: {
                 ModeSwitchContinuation modeSwitchContinuation = (ModeSwitchContinuation) create(coroutineScope, continuation);
                 Unit unit = Unit.INSTANCE;
                 modeSwitchContinuation.invokeSuspend(unit);
                 return unit;
            }
            case 2: {
                return ((ModeSwitchContinuation) create(coroutineScope, continuation))
                        .invokeSuspend(Unit.INSTANCE);
            }
            case 3: {
                return ((ModeSwitchContinuation) create(coroutineScope, continuation))
                        .invokeSuspend(Unit.INSTANCE);
            }
            case 4: {
                return ((ModeSwitchContinuation) create(coroutineScope, continuation))
                        .invokeSuspend(Unit.INSTANCE);
            }
            case 5: {
                return ((ModeSwitchContinuation) create(coroutineScope, continuation))
                        .invokeSuspend(Unit.INSTANCE);
            }
            default: {
                return ((ModeSwitchContinuation) create(coroutineScope, continuation))
                        .invokeSuspend(Unit.INSTANCE);
            }
        }
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Keeps this instance's mode for the copy, except that any value outside 0 to 5 is stored
        // as 6; for example, mode 9 produces a copy with mode 6, which still falls to the default
        // branches and sends DOWN.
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
            default:
                return new ModeSwitchContinuation(continuation, 6);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (mode) {
            case 0: {
                // Rethrows if the coroutine was resumed with a failure result, so no status is
                // sent after an error.
                ResultKt.throwOnFailure(obj);
                // The emitter is a shared static that is read fresh on each run, so an emitter set
                // or cleared between runs takes effect on the next one.
                VpnStateHandler statusEmitter = TunnelService.statusEmitter;
                if (statusEmitter != null) {
                    statusEmitter.invoke("ALWAYS_ON");
                    return Unit.INSTANCE;
                }
                // With no emitter set, this returns null rather than Unit, and invoke passes
                // that null on to its caller.
                return null;
            }
            case 1: {
                ResultKt.throwOnFailure(obj);
                VpnStateHandler statusEmitter1 = TunnelService.statusEmitter;
                if (statusEmitter1 != null) {
                    statusEmitter1.invoke("ALWAYS_ON");
                }
                return Unit.INSTANCE;
            }
            case 2: {
                ResultKt.throwOnFailure(obj);
                VpnStateHandler statusEmitter2 = TunnelService.statusEmitter;
                if (statusEmitter2 != null) {
                    // Modes 2 and 3 behave the same; both send UP.
                    statusEmitter2.invoke("UP");
                    return Unit.INSTANCE;
                }
                return null;
            }
            case 3: {
                ResultKt.throwOnFailure(obj);
                VpnStateHandler statusEmitter3 = TunnelService.statusEmitter;
                if (statusEmitter3 != null) {
                    statusEmitter3.invoke("UP");
                    return Unit.INSTANCE;
                }
                return null;
            }
            case 4: {
                ResultKt.throwOnFailure(obj);
                VpnStateHandler statusEmitter4 = TunnelService.statusEmitter;
                if (statusEmitter4 != null) {
                    // Modes 4, 5 and all others send DOWN with identical handling.
                    statusEmitter4.invoke("DOWN");
                    return Unit.INSTANCE;
                }
                return null;
            }
            case 5: {
                ResultKt.throwOnFailure(obj);
                VpnStateHandler statusEmitter5 = TunnelService.statusEmitter;
                if (statusEmitter5 != null) {
                    statusEmitter5.invoke("DOWN");
                    return Unit.INSTANCE;
                }
                return null;
            }
            default: {
                ResultKt.throwOnFailure(obj);
                VpnStateHandler statusEmitter6 = TunnelService.statusEmitter;
                if (statusEmitter6 != null) {
                    statusEmitter6.invoke("DOWN");
                    return Unit.INSTANCE;
                }
                return null;
            }
        }
    }
}
