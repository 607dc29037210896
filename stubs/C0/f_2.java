// Stand-in for a library callback interface R8 named C0.f_2, with the two members VpnUtils overrides.
package C0;

public interface f_2 {
    void I();

    void K(int i, Object callStack);
}
