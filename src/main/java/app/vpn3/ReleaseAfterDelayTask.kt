package app.vpn3

import T2.r_2
import g0.a_2
import kotlinx.coroutines.withTimeoutOrNull

private suspend inline fun releaseAfterDelayTask(lock: a_2, tunnel: r_2) {
    try {
        withTimeoutOrNull(2200L) { tunnelStartTask(tunnel) }
    } finally {
        // Called whether the start finishes, exceeds 2200 ms, or throws.
        lock.a()
    }
}
