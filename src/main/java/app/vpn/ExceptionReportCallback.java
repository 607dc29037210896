/*
 * Captures a service, a method-channel reply and a Throwable at construction. create copies them
 * into a fresh instance bound to the new continuation, and invoke runs invokeSuspend on it with
 * Unit. Only the throwable's message is passed on, not its type or stack trace.
 */
package app.vpn;

import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Coroutine body that reports a Throwable's message through replyError.
 */
public final class ExceptionReportCallback extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TunnelService vpnService;
    public final MethodChannel.Result result;
    public final Throwable cause;

    public ExceptionReportCallback(TunnelService service, MethodChannel.Result result, Throwable cause, Continuation continuation) {
        super(2, continuation);
        this.vpnService = service;
        this.result = result;
        this.cause = cause;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((ExceptionReportCallback) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Every copy reuses the same cause and reply.
        return new ExceptionReportCallback(this.vpnService, this.result, this.cause, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed resume value is rethrown here, and in that case no reply is sent.
        ResultKt.throwOnFailure(obj);
        // String.valueOf turns a null message into the text "null", so replyError always receives a
        // non-null string.
        this.vpnService.replyError(this.result, String.valueOf(this.cause.getMessage()));
        return Unit.INSTANCE;
    }
}
