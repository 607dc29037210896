// Stand-in for kotlin.Unit under R8's name: the one unit value a is what Java bodies return.
package G2;

public final class n_2 {
    public static final n_2 a = new n_2();

    private n_2() {}

    @Override
    public String toString() {
        return kotlin.Unit.INSTANCE.toString();
    }
}
