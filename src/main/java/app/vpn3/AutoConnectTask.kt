package app.vpn3

import android.content.Context
import android.util.Log
import T2.p_2

private suspend inline fun autoConnectTask(tunnelRef: p_2, context: Context): Int {
    return try {
        tunnelRef.f = AutoVpnManager.checkVpnConnectionSuspend(context.applicationContext)
        Log.i("AutoVpnManager", "WireguardFlutterPlugin.startTunnel completed with result: " + tunnelRef.f)
    } catch (e: Throwable) {
        Log.e("AutoVpnManager", "Error auto-connecting VPN: " + e.message, e)
    }
}
