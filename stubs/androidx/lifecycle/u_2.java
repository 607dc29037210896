// Stand-in for androidx.lifecycle's LifecycleRegistry (R8 name u_2): e handles an event, which becomes the last one.
package androidx.lifecycle;

public class u_2 {
    public l_2 last;

    public void e(l_2 event) {
        last = event;
    }
}
