// Stand-in for the host-name resolver interface R8 named O4.f_2 (OkHttp's Dns shape): resolve gives a host's addresses.
package O4;

import java.net.InetAddress;
import java.net.UnknownHostException;

public interface f_2 {
    InetAddress[] resolve(String host) throws UnknownHostException;
}
