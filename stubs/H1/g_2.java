// Stand-in for Play services' on-complete entry (R8 name H1.g_2): a listener and the executor it is told on.
package H1;

import java.util.concurrent.Executor;

public final class g_2 {
    public final Executor a;
    public final c_2 b;

    public g_2(Executor executor, c_2 listener) {
        this.a = executor;
        this.b = listener;
    }
}
