// Stand-in for a library result handler that R8 folded into VpnMethodHandler.b: invoke takes the result.
package handlers;

public interface ResultHandler {
    void invoke(Object result);
}
