// Stand-in for Flutter's internal MethodChannel.MethodCallHandler (R8 name z2.n_2).
package z2;

public interface n_2 {
    void f(m_2 call, j2.h result);
}
