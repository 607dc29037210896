// Stand-in for kotlin.coroutines.jvm.internal.SuspendLambda under R8's name: i() is create, k() is invokeSuspend.
package M2;

public abstract class g_2 extends kotlin.coroutines.jvm.internal.SuspendLambda implements K2.d_2 {
    public g_2(K2.d_2 completion) {
        super(2, completion);
    }

    public abstract K2.d_2 i(K2.d_2 completion, Object value);

    public abstract Object k(Object result);

    @Override
    protected Object invokeSuspend(Object result) {
        return k(result);
    }
}
