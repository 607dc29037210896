// Stand-in for kotlin.jvm.functions.Function1 under R8's name: h() is the body, so Kotlin takes it as (T) -> R.
package S2;

public interface b_2 extends kotlin.jvm.functions.Function1<Object, Object> {
    Object h(Object value);

    @Override
    default Object invoke(Object value) {
        return h(value);
    }
}
