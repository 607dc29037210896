// Stand-in for Play services' TaskCompletionSource (R8 name H1.e_2): a is its task; c fails the task unless it has
// already completed, and tells whether it did.
package H1;

public final class e_2 {
    public final h a = new h();

    public boolean c(Exception exception) {
        synchronized (a.b) {
            if (a.a) {
                return false;
            }
            a.a = true;
            a.e = exception;
        }
        a.d.h(a);
        return true;
    }
}
