/*
 * Suspends until the given job completes; a null job returns immediately.
 */
package app.vpn3

import kotlinx.coroutines.Job

internal suspend fun autoPilotReconnect(rebindCallback: Job?) {
    rebindCallback?.join()
}
