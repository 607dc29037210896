// Stand-in for the AmneziaWG config library's Peer: one [Peer] section, read from its "Key = Value" lines.
package O4;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

public final class Peer {
    public final P4.b_2 publicKey;
    public final Optional<P4.b_2> preSharedKey;
    public final Set<h> allowedIps;
    public final Optional<String> endpointHost;
    public final int endpointPort;
    public final Optional<Integer> persistentKeepalive;

    private Peer(P4.b_2 publicKey, Optional<P4.b_2> preSharedKey, Set<h> allowedIps, Optional<String> endpointHost,
                 int endpointPort, Optional<Integer> persistentKeepalive) {
        this.publicKey = publicKey;
        this.preSharedKey = preSharedKey;
        this.allowedIps = allowedIps;
        this.endpointHost = endpointHost;
        this.endpointPort = endpointPort;
        this.persistentKeepalive = persistentKeepalive;
    }

    public static Peer parse(Iterable<String> lines) throws C1.a_2 {
        P4.b_2 publicKey = null;
        Optional<P4.b_2> preSharedKey = Optional.empty();
        Set<h> allowedIps = new LinkedHashSet<>();
        Optional<String> host = Optional.empty();
        int port = -1;
        Optional<Integer> keepalive = Optional.empty();
        for (String line : lines) {
            a_2 attribute = a_2.b(line).orElseThrow(new j_2(0));
            try {
                switch (attribute.a.toLowerCase(Locale.ENGLISH)) {
                    case "publickey":
                        publicKey = P4.b_2.c(attribute.b);
                        break;
                    case "presharedkey":
                        preSharedKey = Optional.of(P4.b_2.c(attribute.b));
                        break;
                    case "allowedips":
                        for (String network : a_2.d.split(attribute.b)) {
                            if (!network.isEmpty()) allowedIps.add(h.a(network));
                        }
                        break;
                    case "endpoint":
                        URI uri = new URI("awg://" + attribute.b.trim());
                        if (uri.getHost() == null || uri.getPort() < 0 || uri.getPort() > 65535) {
                            throw new C1.a_2(null);
                        }
                        host = Optional.of(uri.getHost());
                        port = uri.getPort();
                        break;
                    case "persistentkeepalive":
                        int seconds = Integer.parseInt(attribute.b);
                        if (seconds < 0 || seconds > 65535) throw new C1.a_2(null);
                        keepalive = seconds == 0 ? Optional.empty() : Optional.of(seconds);
                        break;
                    default:
                        throw new C1.a_2(null);
                }
            } catch (P4.c_2 | m_2 | java.net.URISyntaxException | NumberFormatException e) {
                throw new C1.a_2(e);
            }
        }
        if (publicKey == null) throw new C1.a_2(null);
        return new Peer(publicKey, preSharedKey, Collections.unmodifiableSet(allowedIps), host, port, keepalive);
    }

    // The userspace ("key=value") lines of this peer, as the native backend takes them.
    String toUserspace() {
        StringBuilder sb = new StringBuilder();
        sb.append("public_key=").append(publicKey.toHex()).append('\n');
        preSharedKey.ifPresent(key -> sb.append("preshared_key=").append(key.toHex()).append('\n'));
        // The endpoint goes out as the host text from the config, with an IPv6 literal put in
        // brackets, and no DNS lookup is made here, unlike the library, whose userspace string
        // gives the endpoint's resolved address.
        endpointHost.ifPresent(host -> sb.append("endpoint=")
                .append(host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host)
                .append(':').append(endpointPort).append('\n'));
        sb.append("persistent_keepalive_interval=").append(persistentKeepalive.orElse(0)).append('\n');
        sb.append("replace_allowed_ips=true\n");
        for (h network : allowedIps) sb.append("allowed_ip=").append(network).append('\n');
        return sb.toString();
    }

    // Equal when every value is equal, as isRunningTunnelStale compares a running config with a parsed one.
    private java.util.List<Object> values() {
        return java.util.Arrays.asList(publicKey, preSharedKey, allowedIps, endpointHost, endpointPort, persistentKeepalive);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Peer && values().equals(((Peer) other).values());
    }

    @Override
    public int hashCode() {
        return values().hashCode();
    }
}
