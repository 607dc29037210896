// Stand-in for the AmneziaWG library's Tunnel.State (also named N4.i_2 and state.TunnelState in the app's files).
package app.backend;

public enum TunnelState {
    DOWN,
    UP
}
