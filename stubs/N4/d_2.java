// Stand-in for the helper R8 hands to the AmneziaWG backend's constructor; the app only builds it.
package N4;

public final class d_2 {
    public final int a;

    public d_2(int a) {
        this.a = a;
    }
}
