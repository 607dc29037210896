/*
 * Stops the tunnel by running HeadlessStopTunnel on the IO dispatcher with the application
 * context; any throwable from it is logged and swallowed.
 */
package app.vpn3

import android.content.Context
import android.util.Log
import app.vpn.HeadlessStopTunnel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend inline fun autoDisconnectTask(context: Context): Any {
    return try {
        val applicationContext = context.applicationContext
        withContext(Dispatchers.IO, HeadlessStopTunnel(applicationContext))
    } catch (e: Throwable) {
        Log.e("AutoVpnManager", "Error auto-disconnecting VPN: " + e.message, e)
    }
}
