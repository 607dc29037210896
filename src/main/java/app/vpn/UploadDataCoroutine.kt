package app.vpn

import android.util.Log
import app.vpn.TunnelService.Companion.logTag
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TunnelService.uploadDataCoroutine(result: MethodChannel.Result) {
    withContext(Dispatchers.IO) {
        try {
            val b = backendDeferred.await()
            // Uses the current tunnelName as is, even when empty; any failure is reported through
            // replyError with the error message instead of a byte count.
            val tunnel = getOrCreateTunnel(tunnelName, null)
            val stats      = b.statistics(tunnel)
            val txBytes    = stats.txBytes()
            replyWith(result, txBytes)
        } catch (e: Throwable) {
            Log.e(logTag, "getUploadData - ERROR - ${e.message}")
            replyError(result, e.message.toString())
        }
    }
}
