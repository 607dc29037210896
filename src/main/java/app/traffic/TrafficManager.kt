package app.traffic

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.util.EmojiTraceUtils
import app.vpn.TunnelService

/**
 * Turns the tunnel's byte totals into rate and total texts on each stats tick, and sends the
 * traffic statistics to the plug-in's traffic event channel.
 */
object TrafficManager {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var lastRx = 0L
    private var lastTx = 0L
    private var lastTime = 0L
    private var downloadSpeed = 0.0
    private var uploadSpeed = 0.0

    // The rate texts are the speed texts that the notification shows.
    var uploadRate: String
        get() = EmojiTraceUtils.uploadSpeedText
        set(value) { EmojiTraceUtils.uploadSpeedText = value }
    var downloadRate: String
        get() = EmojiTraceUtils.downloadSpeedText
        set(value) { EmojiTraceUtils.downloadSpeedText = value }

    /**
     * The first tick of a loop only records the totals, so its rates are 0; later ticks divide the
     * byte change by the time since the previous tick. broadcast runs on every tick.
     */
    fun processTrafficTick(rx: Long, tx: Long, tick: Int, now: Long, broadcast: () -> Unit) {
        if (tick > 1 && now > lastTime) {
            val seconds = (now - lastTime) / 1000.0
            downloadSpeed = maxOf(rx - lastRx, 0L) / seconds
            uploadSpeed = maxOf(tx - lastTx, 0L) / seconds
        } else {
            downloadSpeed = 0.0
            uploadSpeed = 0.0
        }
        lastRx = rx
        lastTx = tx
        lastTime = now
        downloadRate = EmojiTraceUtils.formatSpeed(downloadSpeed)
        uploadRate = EmojiTraceUtils.formatSpeed(uploadSpeed)
        EmojiTraceUtils.downloadText = EmojiTraceUtils.formatBytes(rx.toDouble())
        EmojiTraceUtils.uploadText = EmojiTraceUtils.formatBytes(tx.toDouble())
        broadcast()
    }

    /**
     * Sends the same map as TrafficMonitor (totals in KB, speeds in KB/s, duration as HH:MM:SS) to
     * the traffic listener, on the main thread. Without a listener nothing is sent.
     */
    fun broadcastTrafficStats(
        context: Context,
        connectionStartTime: Long,
        totalRxBytes: Long,
        totalTxBytes: Long,
        duration: Long
    ) {
        val map = mapOf(
            "totalDownload" to totalRxBytes / 1024,
            "totalUpload" to totalTxBytes / 1024,
            "downloadSpeed" to downloadSpeed / 1024.0,
            "uploadSpeed" to uploadSpeed / 1024.0,
            "duration" to String.format(
                "%02d:%02d:%02d", duration / 3_600_000, (duration / 60_000) % 60, (duration / 1000) % 60
            )
        )
        mainHandler.post { TunnelService.instance?.trafficSink?.success(map) }
    }
}
