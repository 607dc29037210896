// Stand-in for androidx.lifecycle's ProcessLifecycleOwner (R8 name F_2): f counts started and g resumed activities,
// h and i record that ON_PAUSE and ON_STOP went out, k is its registry.
package androidx.lifecycle;

public class F_2 {
    public int f;
    public int g;
    public boolean h = true;
    public boolean i = true;
    public final u_2 k = new u_2();
}
