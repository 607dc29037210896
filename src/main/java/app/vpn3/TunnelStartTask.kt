package app.vpn3

import T2.r_2
import k4.S_2

/**
 * Assumes tunnel.f holds an S_2; any other value throws ClassCastException.
 */
internal suspend inline fun tunnelStartTask(tunnel: r_2) {
    (tunnel.f as S_2).i()
}
