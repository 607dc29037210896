// Stand-in for a library value consumer that R8 folded into VpnMethodHandler.b: invoke takes the value.
package consumers;

public interface ValueConsumer {
    void invoke(Object value);
}
