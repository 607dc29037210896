// Stand-in for kotlin.ResultKt under R8's name: X is throwOnFailure, run first by every coroutine body.
package p1;

public final class a_2 {
    private a_2() {}

    public static void X(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
    }
}
