// Stand-in for OkHttp's SocketAdapter (R8 name F4.n_2).
package F4;

public interface n_2 {
}
