// Stand-in for Play services' Task (R8 name H1.h): a flag a that it is complete, the lock b, the result c or the
// exception e, and its listener queue d. It completes once.
package H1;

public final class h {
    public boolean a;
    public final Object b = new Object();
    public Object c;
    public final F0.f_2 d = new F0.f_2();
    public Exception e;

    // Tells the queued listeners, if the task is complete.
    public void f() {
        synchronized (b) {
            if (!a) {
                return;
            }
        }
        d.h(this);
    }
}
