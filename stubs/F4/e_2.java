// Stand-in for OkHttp's AndroidSocketAdapter (R8 name F4.e_2): the adapter for one SSL socket class.
package F4;

public final class e_2 implements n_2 {
    public final Class<?> a;

    public e_2(Class<?> socketClass) {
        this.a = socketClass;
    }
}
