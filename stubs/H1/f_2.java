// Stand-in for Play services' TaskExecutors (R8 name H1.f_2): a is the main-thread executor.
package H1;

public final class f_2 {
    public static final R.b_2 a = new R.b_2();
}
