// Stand-in for kotlin.jvm.functions.Function1 under the name StateChangeForwarder uses: onEvent() is the body,
// so Kotlin takes it as (Any?) -> Unit, the tunnel's state callback.
package callback;

public interface ConfigCallback extends kotlin.jvm.functions.Function1<Object, kotlin.Unit> {
    Object onEvent(Object value);

    @Override
    default kotlin.Unit invoke(Object value) {
        onEvent(value);
        return kotlin.Unit.INSTANCE;
    }
}
