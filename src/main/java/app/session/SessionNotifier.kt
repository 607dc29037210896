package app.session

import android.os.Handler
import android.os.Looper
import app.vpn.TunnelService

/**
 * Sends the session's state to the plug-in's status listener without changing it: the stats loop
 * reports "disconnected" while the tunnel is not active, and a screen-on refresh repeats the
 * current state.
 */
class SessionNotifier(private val service: TunnelService) {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun notifyVpnDisconnected() = send("disconnected")

    fun refresh() = send(TunnelService.connectionState)

    private fun send(status: String) {
        mainHandler.post { service.eventSink?.success(status) }
    }
}
