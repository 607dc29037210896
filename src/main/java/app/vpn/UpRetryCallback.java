/*
 * Coroutine body doing the same as UpCallback: it gives "UP" to the static statusEmitter when one
 * exists, then answers the captured method-channel reply with an empty string via replyWith. Each
 * run goes through create, which builds a new instance holding the same service and reply, and
 * invoke runs invokeSuspend on it with Unit.
 */
package app.vpn;

import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class UpRetryCallback extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TunnelService vpnService;
    public final MethodChannel.Result result;

    public UpRetryCallback(TunnelService service, MethodChannel.Result result, Continuation continuation) {
        super(2, continuation);
        this.vpnService = service;
        this.result = result;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((UpRetryCallback) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new UpRetryCallback(this.vpnService, this.result, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        VpnStateHandler vpnStateHandler = TunnelService.statusEmitter;
        if (vpnStateHandler != null) {
            vpnStateHandler.invoke("UP");
        }
        // The reply goes out after the state notice, whether or not an emitter was present.
        this.vpnService.replyWith(this.result, "");
        return Unit.INSTANCE;
    }
}
