// Stand-in for Play services' OnSuccessListener as VpnMethodHandler.b calls it: invoke takes the result.
package listeners;

public interface SuccessListener {
    void invoke(Object result);
}
