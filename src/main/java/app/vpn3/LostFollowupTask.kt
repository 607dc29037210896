/*
 * After a network loss, waits 2.5 s, then either repoints an active VPN at the best network or
 * schedules a reconnect.
 */
package app.vpn3

import android.content.Context
import app.vpn2.VpnUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

private suspend inline fun lostFollowupTask(context: Context) {
    delay(2500L)
    if (VpnUtils.isVpnActive(context)) {
        VpnUtils.updateUnderlyingNetworks(context, AutoVpnManager.findBestNetwork(context), true)
    } else {
        AutoVpnManager.scheduleReconnect(context, "ExampleVPN:ManualLostFollowup", 0L)
    }
    // Re-evaluation runs after either branch, passing false where the check loop passes true.
    AutoVpnManager.evaluate(context, false)
}

class LostFollowupTask(private val context: Context, continuation: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = lostFollowupTask(context)
}
