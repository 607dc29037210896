/*
 * Waits at most 2.2 s for the Job held in the ref, then invokes the release callback in every
 * case.
 */
package app.vpn3

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeoutOrNull

private suspend inline fun releaseAfterDelayTask(lock: () -> Unit, tunnel: Ref.ObjectRef<*>) {
    try {
        withTimeoutOrNull(2200L) { tunnelStartTask(tunnel) }
    } finally {
        lock()
    }
}
