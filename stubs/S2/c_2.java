// Stand-in for kotlin.jvm.functions.Function2 under R8's name: f() is the body of a two-argument (suspend) lambda.
package S2;

public interface c_2 extends kotlin.jvm.functions.Function2<Object, Object, Object> {
    Object f(Object first, Object second);

    @Override
    default Object invoke(Object first, Object second) {
        return f(first, second);
    }
}
