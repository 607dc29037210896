// Stand-in for the AmneziaWG library's Backend interface under R8's name.
package N4;

import app.backend.BackendException;
import app.backend.TunnelState;
import java.util.Set;
import org.amnezia.awg.backend.Statistics;

/**
 * The library's Backend also declares getVersion, which this stub lacks.
 */
public interface e_2 {
    Set<String> getRunningTunnelNames();

    TunnelState getState(j_2 tunnel);

    Statistics getStatistics(j_2 tunnel);

    TunnelState setState(j_2 tunnel, TunnelState state, O4.b_2 config) throws BackendException;

    default Set<String> runningTunnels() {
        return getRunningTunnelNames();
    }

    default Statistics statistics(j_2 tunnel) {
        return getStatistics(tunnel);
    }
}
