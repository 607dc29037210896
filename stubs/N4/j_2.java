// Stand-in for the AmneziaWG library's Tunnel interface under R8's name: a named tunnel told of its state changes.
package N4;

import app.backend.TunnelState;

public interface j_2 {
    String getName();

    void onStateChange(TunnelState newState);
}
