// Stand-in name: R8's name for the AmneziaWG library's Tunnel.State, as the app's Kotlin files use it.
package N4

typealias i_2 = app.backend.TunnelState
