package app.vpn3

import app.vpn2.VpnUtils
import com.intrepid.vpn.IntrepidTileService

private suspend inline fun tileConnectTask(service: IntrepidTileService) {
    var success = false
    try {
        success = VpnUtils.startTunnelAsync(service.getApplicationContext())
    } catch (e: java.lang.Exception) {
        // a failed start is reported through the tile below
    } finally {
        // Cleared on every path before the tile is updated.
        IntrepidTileService.isOperationInProgress = false
    }
    if (success) {
        service.refreshTile()
    } else {
        // An exception also leaves success false and ends up here.
        service.updateTileState(1, "Failed to connect")
    }
}
