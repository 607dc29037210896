// Stand-in for kotlin.coroutines.jvm.internal.ContinuationImpl under R8's name: a Java state holder whose k() is the resume.
package M2;

public abstract class c_2 extends kotlin.coroutines.jvm.internal.ContinuationImpl implements K2.d_2 {
    public c_2(K2.d_2 completion) {
        super(completion);
    }

    public abstract Object k(Object result);

    @Override
    protected Object invokeSuspend(Object result) {
        return k(result);
    }
}
