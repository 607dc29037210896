// Stand-in for the AmneziaWG config library's Config.Builder under R8's name: G(lines) reads one [Peer] section,
// h_2 is the [Interface]; O4.b_2 is built from it.
package C1;

import java.util.ArrayList;
import java.util.List;

public final class f_2 {
    public final int a;
    public final List<O4.Peer> peers = new ArrayList<>();
    public O4.l_2 h_2;

    public f_2(int a) {
        this.a = a;
    }

    public void G(List<String> lines) throws a_2 {
        peers.add(O4.Peer.parse(lines));
    }
}
