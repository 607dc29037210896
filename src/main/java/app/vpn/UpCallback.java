/*
 * Coroutine body that reports the tunnel as up. It hands "UP" to the shared static statusEmitter,
 * if one is set, and then answers the captured method-channel reply with an empty string through
 * replyWith. create makes a fresh copy per run with the same service and reply, and invoke runs
 * invokeSuspend on it with Unit.
 */
package app.vpn;

import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class UpCallback extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TunnelService vpnService;
    public final MethodChannel.Result result;

    public UpCallback(TunnelService service, MethodChannel.Result result, Continuation continuation) {
        super(2, continuation);
        this.vpnService = service;
        this.result = result;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((UpCallback) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new UpCallback(this.vpnService, this.result, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        VpnStateHandler vpnStateHandler = TunnelService.statusEmitter;
        // With no emitter registered the state notice is skipped, but the reply below is still
        // sent.
        if (vpnStateHandler != null) {
            vpnStateHandler.invoke("UP");
        }
        this.vpnService.replyWith(this.result, "");
        return Unit.INSTANCE;
    }
}
