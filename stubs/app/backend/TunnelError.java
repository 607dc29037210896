// Stand-in for the AmneziaWG library's BackendException as ErrorReportCallback reads it: code 1 to 10 in that
// file's order, which is the order of BackendException.Reason.
package app.backend;

public class TunnelError extends Exception {
    public final int code;

    public TunnelError(int code) {
        super("Backend error " + code);
        this.code = code;
    }
}
