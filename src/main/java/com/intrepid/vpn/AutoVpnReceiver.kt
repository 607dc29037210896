package com.intrepid.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.vpn3.AutoVpnManager

/**
 * Target of Auto-Pilot's network PendingIntent. It can start the process, so it initializes
 * AutoVpnManager, then re-evaluates and holds the broadcast until that ends.
 */
class AutoVpnReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != "com.intrepid.vpn.ACTION_NETWORK_CHANGE") return
        AutoVpnManager.initialize(context)
        val pending: PendingResult? = goAsync()
        AutoVpnManager.reEvaluateNow(context) { pending?.finish() }
    }
}
