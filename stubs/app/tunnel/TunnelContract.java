// Stand-in name: the AmneziaWG library's Tunnel interface (N4.j_2) as NamedSessionHolder names it.
package app.tunnel;

public interface TunnelContract extends N4.j_2 {
}
