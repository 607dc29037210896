/*
 * Holds a service, a pending method-channel reply and a TunnelError from construction. create
 * copies all three into a fresh instance per run, and invoke then runs invokeSuspend on that copy
 * with Unit. Only codes 1 through 10 produce a name, and the single replyError call comes after
 * the switch.
 */
package app.vpn;

import app.backend.TunnelError;
import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Coroutine body that turns a TunnelError code into a status name and reports it through replyError
 * on the call's reply.
 */
public final class ErrorReportCallback extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TunnelService vpnService;
    public final MethodChannel.Result result;
    public final TunnelError error;

    public ErrorReportCallback(TunnelService service, MethodChannel.Result result, TunnelError tunnelError, Continuation continuation) {
        super(2, continuation);
        this.vpnService = service;
        this.result = result;
        this.error = tunnelError;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((ErrorReportCallback) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each run gets a new continuation but reuses the same error and reply, so repeated runs
        // report the same name on the same reply object.
        return new ErrorReportCallback(this.vpnService, this.result, this.error, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed resume value is rethrown before the error code is inspected.
        ResultKt.throwOnFailure(obj);
        String str;
        // Each code maps to exactly one constant name; for example, an error with code 5 yields
        // "VPN_NOT_AUTHORIZED", which becomes the string passed to replyError.
        switch (this.error.code) {
            case 1:
                str = "UAPI_UPDATE_FAILED";
                break;
            case 2:
                str = "UNKNOWN_KERNEL_MODULE_NAME";
                break;
            case 3:
                str = "AWG_QUICK_CONFIG_ERROR_CODE";
                break;
            case 4:
                str = "TUNNEL_MISSING_CONFIG";
                break;
            case 5:
                str = "VPN_NOT_AUTHORIZED";
                break;
            case 6:
                str = "UNABLE_TO_START_VPN";
                break;
            case 7:
                str = "TUN_CREATION_ERROR";
                break;
            case 8:
                str = "GO_ACTIVATION_ERROR_CODE";
                break;
            case 9:
                str = "DNS_RESOLUTION_FAILURE";
                break;
            case 10:
                str = "SERVICE_NOT_RUNNING";
                break;
            // Any other code reaches throw null, which raises a NullPointerException, so replyError
            // is never called for it.
            default:
                throw null;
        }
        // Reached only after the switch has chosen a name; the reply captured at construction goes
        // to replyError together with that name.
        this.vpnService.replyError(this.result, str);
        return Unit.INSTANCE;
    }
}
