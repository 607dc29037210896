package com.intrepid.vpn

import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import app.tile.TileServiceCompanion
import app.vpn2.VpnUtils
import app.vpn3.TileConnectTask
import app.vpn3.TileStartTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The quick-settings tile. It shows whether the tunnel is up; a click starts the saved tunnel
 * (TileConnectTask) or stops the running one (TileStartTask), one operation at a time.
 */
class IntrepidTileService : TileService() {
    companion object {
        @JvmField val companion = TileServiceCompanion()
        /** Set by a click and cleared by its task when the start or stop ends. */
        @JvmField @Volatile var isOperationInProgress = false
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    override fun onStartListening() {
        super.onStartListening()
        refreshTile()
    }

    override fun onClick() {
        super.onClick()
        if (isOperationInProgress) return
        isOperationInProgress = true
        if (VpnUtils.isVpnActive(applicationContext)) {
            updateTileState(Tile.STATE_ACTIVE, "Disconnecting…")
            scope.launch(block = TileStartTask(this))
        } else {
            updateTileState(Tile.STATE_INACTIVE, "Connecting…")
            scope.launch(block = TileConnectTask(this))
        }
    }

    /** Shows the tunnel's current state. */
    fun refreshTile() {
        if (VpnUtils.isVpnActive(applicationContext)) {
            updateTileState(Tile.STATE_ACTIVE, "Connected")
        } else {
            updateTileState(Tile.STATE_INACTIVE, "Disconnected")
        }
    }

    fun updateTileState(state: Int, subtitle: String) {
        val tile = qsTile ?: return
        tile.state = state
        tile.label = "IntrepidVPN"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.subtitle = subtitle
        tile.updateTile()
    }
}
