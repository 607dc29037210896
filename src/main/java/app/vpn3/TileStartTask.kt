package app.vpn3

import app.vpn.HeadlessStopTunnel
import com.intrepid.vpn.IntrepidTileService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend inline fun tileStartTask(service: IntrepidTileService) {
    try {
        val applicationContext = service.applicationContext
        withContext(Dispatchers.IO, HeadlessStopTunnel(applicationContext))
    } finally {
        // Cleared even if stopping fails, so the tile never stays marked in progress.
        IntrepidTileService.isOperationInProgress = false
        service.refreshTile()
    }
}
