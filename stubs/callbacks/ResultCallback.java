// Stand-in for a library result callback that R8 folded into VpnMethodHandler.b: invoke takes the result.
package callbacks;

public interface ResultCallback {
    void invoke(Object result);
}
