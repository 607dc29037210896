// Stand-in for a library listener that gets one result value (VpnMethodHandler.onResult).
package status;

public interface StatusListener {
    void onResult(Object result);
}
