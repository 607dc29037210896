/*
 * Stops the tunnel for the tile by running HeadlessStopTunnel on the IO dispatcher, then clears
 * the in-progress flag and refreshes the tile.
 */
package app.vpn3

import app.vpn.HeadlessStopTunnel
import com.intrepid.vpn.IntrepidTileService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

private suspend inline fun tileStartTask(service: IntrepidTileService) {
    try {
        val applicationContext = service.applicationContext
        withContext(Dispatchers.IO, HeadlessStopTunnel(applicationContext))
    } finally {
        // Both steps sit in finally, so a failed or cancelled stop still unblocks and redraws the
        // tile, while the exception still propagates.
        IntrepidTileService.isOperationInProgress = false
        service.refreshTile()
    }
}

class TileStartTask(private val service: IntrepidTileService, continuation: Continuation<*>? = null) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = tileStartTask(service)
}
