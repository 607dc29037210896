// Stand-in for the AmneziaWG library's BackendException: the reason a tunnel could not change state.
package app.backend;

public final class BackendException extends TunnelError {
    public enum Reason {
        UAPI_UPDATE_FAILED,
        UNKNOWN_KERNEL_MODULE_NAME,
        AWG_QUICK_CONFIG_ERROR_CODE,
        TUNNEL_MISSING_CONFIG,
        VPN_NOT_AUTHORIZED,
        UNABLE_TO_START_VPN,
        TUN_CREATION_ERROR,
        GO_ACTIVATION_ERROR_CODE,
        DNS_RESOLUTION_FAILURE,
        SERVICE_NOT_RUNNING
    }

    // Hides TunnelError.code: Kotlin callers read the reason, Java callers of TunnelError the number.
    public final Reason code;

    public BackendException(Reason reason) {
        super(reason.ordinal() + 1);
        this.code = reason;
    }

    public Reason getReason() {
        return code;
    }

    @Override
    public String getMessage() {
        return code.name();
    }
}
