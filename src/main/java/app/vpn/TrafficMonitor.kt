/*
 * Samples the tunnel's byte counters from the backend about every two seconds while the service's
 * statsRunning flag stays set, the screen is interactive, a traffic sink exists and the tunnel is
 * up. Each pass turns the change in counters since the previous sample into speeds and formats the
 * connection time. It then posts the figures to the main thread through StatsUpdater. It stores
 * the new sample back on the service so the next pass can diff against it. When the loop ends, the
 * last totals and times are saved to preferences.
 */
package app.vpn

import android.content.SharedPreferences
import android.os.PowerManager
import android.util.Log
import androidx.core.content.edit
import app.backend.AwgBackend
import app.util.EmojiTraceUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TrafficMonitor(
    private val service: TunnelService,
    private val powerManager: PowerManager?,
    private val prefs: SharedPreferences
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        var shouldContinue: Boolean
        do {
            shouldContinue = false
            // Checked on every pass, so clearing the flag elsewhere stops the loop at the next
            // iteration.
            if (!service.statsRunning) break

            try {
                val isInteractive = powerManager?.isInteractive ?: true
                // Clearing the flag here keeps statsRunning in step with the loop actually having
                // stopped.
                if (!isInteractive || service.trafficSink == null || !service.isTunnelUp()) {
                    service.statsRunning = false
                    break
                }

                val now = System.currentTimeMillis()

                val stats = (service.backendDeferred.await() as AwgBackend).getStatistics(
                    service.getOrCreateTunnel(service.tunnelName, null)
                )
                val totalRx = stats.totalRx()
                val totalTx = stats.totalTx()
                val lastUpdate = service.lastUpdateTime
                // On the first sample, lastUpdate is 0 and both speeds stay 0, because no earlier
                // counters exist to diff against.
                val deltaSeconds = if (lastUpdate != 0L) (now - lastUpdate) / 1000.0 else 2.0

                var downloadSpeed = 0.0
                var uploadSpeed = 0.0
                if (lastUpdate != 0L) {
                    // For example, 2000 ms elapsed and received bytes going from 1,000,000 to
                    // 1,204,800 give 102,400 B/s, which the map reports as 100.0.
                    downloadSpeed = (totalRx - service.totalRxBytes) / deltaSeconds
                    uploadSpeed = (totalTx - service.totalTxBytes) / deltaSeconds
                }

                // For example, 3,725,000 ms formats as 01:02:05.
                val durationMs = now - service.connectionStartTime
                val durationStr = String.format(
                    "%02d:%02d:%02d",
                    durationMs / 3_600_000,
                    (durationMs / 60_000) % 60,
                    (durationMs / 1000) % 60
                )

                EmojiTraceUtils.uploadSpeedText = EmojiTraceUtils.formatSpeed(uploadSpeed)
                EmojiTraceUtils.downloadSpeedText = EmojiTraceUtils.formatSpeed(downloadSpeed)

                // Totals are whole KiB because the integer division drops the remainder; speeds
                // are fractional KiB per second.
                val map = mapOf(
                    "totalDownload" to totalRx / 1024,
                    "totalUpload" to totalTx / 1024,
                    "downloadSpeed" to downloadSpeed / 1024.0,
                    "uploadSpeed" to uploadSpeed / 1024.0,
                    "duration" to durationStr
                )

                service.scope.launch(Dispatchers.Main, block = StatsUpdater(service, map))

                service.totalRxBytes = totalRx
                service.totalTxBytes = totalTx
                service.lastUpdateTime = now

                delay(2000L)
                shouldContinue = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.e("NVPN", "Traffic monitor error: ${e.message}")
                // Unlike the normal stop check, this retry test does not require the tunnel to be
                // up.
                val keepRunning = (powerManager?.isInteractive ?: true) &&
                        service.trafficSink != null
                if (keepRunning) {
                    delay(3000L)
                    shouldContinue = true
                } else {
                    service.statsRunning = false
                }
            }
        } while (shouldContinue)

        // Save final stats
        if (service.lastUpdateTime > 0) {
            // Runs only if at least one sample succeeded; any failure while saving is ignored.
            try {
                prefs.edit {
                    putLong("totalRx", service.totalRxBytes)
                    putLong("totalTx", service.totalTxBytes)
                    putLong("lastUpdateTime", service.lastUpdateTime)
                    putLong("connectionStartTime", service.connectionStartTime)
                }
            } catch (_: Throwable) {}
        }
    }
}
