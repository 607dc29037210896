// Stand-in for a library scroll callback interface R8 named V.p_2, with the two members VpnUtils overrides.
package V;

public interface p_2 {
    void onScrollLimit(int startRow, int rowsBefore, int rowsAfter, boolean isAtLimit);

    void onScrollProgress(int startRow, int rowsBefore, int rowsAfter, int verticalOffset);
}
