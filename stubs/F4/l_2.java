// Stand-in for OkHttp's DeferredSocketAdapter.Factory (R8 name F4.l_2): matches an SSL socket and makes its adapter.
package F4;

import javax.net.ssl.SSLSocket;

public interface l_2 {
    boolean a(SSLSocket socket);

    n_2 b(SSLSocket socket) throws NoSuchMethodException;
}
