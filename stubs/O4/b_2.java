// Stand-in for the AmneziaWG config library's Config under R8's name (app.config.Config, app.config.ConfigResult):
// the [Interface] (a) and the peers (b). buildConfig renders the userspace text that the native backend takes:
// the given running config's interface (this one's when null) with this config's peers.
package O4;

import java.util.List;

public final class b_2 {
    public final l_2 a;
    public final List<Peer> b;

    public b_2(C1.f_2 builder) {
        this.a = builder.h_2;
        this.b = List.copyOf(builder.peers);
    }

    public String buildConfig(b_2 running) {
        StringBuilder sb = new StringBuilder((running != null ? running.a : a).toUserspace());
        sb.append("replace_peers=true\n");
        for (Peer peer : b) sb.append(peer.toUserspace());
        return sb.toString();
    }

    // Equal when every value is equal, as isRunningTunnelStale compares a running config with a parsed one.
    private java.util.List<Object> values() {
        return java.util.Arrays.asList(a, b);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof b_2 && values().equals(((b_2) other).values());
    }

    @Override
    public int hashCode() {
        return values().hashCode();
    }
}
