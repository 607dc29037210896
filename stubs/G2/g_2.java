// Stand-in for kotlin.Pair under R8's name: f is first, g is second.
package G2;

public final class g_2 {
    public final Object f;
    public final Object g;

    public g_2(Object first, Object second) {
        this.f = first;
        this.g = second;
    }
}
