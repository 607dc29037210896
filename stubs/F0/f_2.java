// Stand-in for Play services' task listener queue (R8 name F0.f_2): g queues an entry, h tells and drops every
// queued entry, each on its own executor.
package F0;

import java.util.ArrayDeque;

import H1.g_2;
import H1.h;

public final class f_2 {
    private final ArrayDeque<g_2> entries = new ArrayDeque<>();

    public void g(g_2 entry) {
        synchronized (entries) {
            entries.add(entry);
        }
    }

    public void h(h task) {
        while (true) {
            g_2 entry;
            synchronized (entries) {
                entry = entries.poll();
            }
            if (entry == null) {
                return;
            }
            entry.a.execute(() -> entry.b.a(task));
        }
    }
}
