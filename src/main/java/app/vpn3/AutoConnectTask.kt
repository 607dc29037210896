/*
 * Runs the suspend VPN check on the application context, stores its boolean in the shared ref and
 * logs it; any throwable is logged rather than rethrown.
 */
package app.vpn3

import android.content.Context
import android.util.Log
import kotlin.jvm.internal.Ref

private suspend inline fun autoConnectTask(tunnelRef: Ref.BooleanRef, context: Context): Int {
    return try {
        tunnelRef.element = AutoVpnManager.checkVpnConnectionSuspend(context.applicationContext)
        Log.i("AutoVpnManager", "WireguardFlutterPlugin.startTunnel completed with result: " + tunnelRef.element)
    } catch (e: Throwable) {
        Log.e("AutoVpnManager", "Error auto-connecting VPN: " + e.message, e)
    }
}
