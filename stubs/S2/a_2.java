// Stand-in for kotlin.jvm.functions.Function0 under R8's name: a() is the body, so Kotlin takes it as () -> Unit.
package S2;

public interface a_2 extends kotlin.jvm.functions.Function0<kotlin.Unit> {
    Object a();

    @Override
    default kotlin.Unit invoke() {
        a();
        return kotlin.Unit.INSTANCE;
    }
}
