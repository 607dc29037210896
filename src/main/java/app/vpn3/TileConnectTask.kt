/*
 * Starts the tunnel for the tile, clears the shared in-progress flag whatever happens, then
 * refreshes the tile on success or shows a failure state.
 */
package app.vpn3

import app.vpn.startTunnel
import com.intrepid.vpn.IntrepidTileService
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

private suspend inline fun tileConnectTask(service: IntrepidTileService) {
    var success = false
    try {
        success = startTunnel(service.getApplicationContext())
    } catch (e: java.lang.Exception) {
        // a failed start is reported through the tile below
    } finally {
        IntrepidTileService.isOperationInProgress = false
    }
    // An exception from startTunnel leaves success false, so it lands in the failure branch.
    if (success) {
        service.refreshTile()
    } else {
        service.updateTileState(1, "Failed to connect")
    }
}

class TileConnectTask(private val service: IntrepidTileService, continuation: Continuation<*>? = null) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = tileConnectTask(service)
}
