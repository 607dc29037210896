// Stand-in for AppCompat's MenuPresenter.Callback (R8 name j.n_2).
package j;

public interface n_2 {
    boolean C(i_2 menu);

    void c(i_2 menu, boolean closing);
}
