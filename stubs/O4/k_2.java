// Stand-in for the AmneziaWG config library's Interface.Builder under R8's name; VpnUtils.buildConfig fills the fields.
package O4;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class k_2 {
    public final Set<h> a = new LinkedHashSet<>();            // Address
    public final Set<InetAddress> b = new LinkedHashSet<>();  // DNS servers
    public final Set<String> c = new LinkedHashSet<>();       // DNS search domains
    public final Set<String> d = new LinkedHashSet<>();       // ExcludedApplications
    public final Set<String> e = new LinkedHashSet<>();       // IncludedApplications
    public A0.d_2 f;                                          // key pair from PrivateKey
    public Optional<Integer> g = Optional.empty();            // ListenPort
    public Optional<Integer> h = Optional.empty();            // MTU
    public Optional<Integer> i = Optional.empty();            // Jc
    public Optional<Integer> j = Optional.empty();            // Jmin
    public Optional<Integer> k = Optional.empty();            // Jmax
    public Optional<Integer> l = Optional.empty();            // S1
    public Optional<Integer> m = Optional.empty();            // S2
    public Optional<Integer> n = Optional.empty();            // S3
    public Optional<Integer> o = Optional.empty();            // S4
    public Optional<String> p = Optional.empty();             // H1
    public final List<String> q = new ArrayList<>();          // PreUp
    public final List<String> r = new ArrayList<>();          // PostUp
    public final List<String> s = new ArrayList<>();          // PreDown
    public final List<String> t = new ArrayList<>();          // PostDown
    public Optional<Boolean> u = Optional.empty();            // DomainBlockingEnabled
    public Optional<String> v = Optional.empty();             // H2
    public Optional<String> w = Optional.empty();             // H3
    public Optional<String> x = Optional.empty();             // H4
    public Optional<String> y = Optional.empty();             // I1
    public Optional<String> z = Optional.empty();             // I2
    public Optional<String> A = Optional.empty();             // I3
    public Optional<String> B = Optional.empty();             // I4
    public Optional<String> C = Optional.empty();             // I5
}
