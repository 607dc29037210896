/*
 * Keeps the VPN visible as a foreground service whose ongoing notification shows the route name,
 * traffic totals and update status, and puts that same notification onto the backend's running
 * VpnService. onStartCommand dispatches on the intent action. START promotes both services and
 * posts a refresh; STOP and failed checks go through stopAndCleanUp; ACTION_DISCONNECT records a
 * manual disconnect and tears the backend down on an IO coroutine. A null intent (sticky restart)
 * uses saved preferences to decide whether to resume or reconnect. Refreshes pass through
 * mainHandler, throttled to one per three seconds, and the backend service is bound so
 * stopBackendForeground can later demote and unbind it.
 */
package ralrolix.group.wireguard_flutter

import backend.AwgBackend

import app.util.EmojiTraceUtils

import app.vpn.SystemEventReceiver
import app.vpn.TunnelService
import app.vpn.headlessStopTunnel
import app.vpn.startTunnel
import app.vpn2.VpnUtils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import java.util.Locale
import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.amnezia.awg.backend.AbstractBackend

class VpnForegroundService : Service() {

    companion object {
        // Cached build part of the installed version code (shared across service instances in the process)
        @Volatile private var cachedVersionCode: Int = 0

        /**
         * Returns true when the stored available build is newer than the installed build.
         */
        fun hasUpdateAvailable(context: Context): Boolean {
            // The "update_available_build" key is only read here; this class never writes it.
            val prefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
            val availableBuildFull = prefs.getInt("update_available_build", 0)

            // A missing or zero key means no known update, so the check returns before touching
            // PackageManager.
            if (availableBuildFull <= 0) return false

            // Compare only the lower three digits (the build part) of codes >= 1000.
            val availableBuild = if (availableBuildFull >= 1000) availableBuildFull % 1000 else availableBuildFull

            // Read the version code once and cache it when valid
            if (cachedVersionCode <= 0) {
                // The cache is filled only by a positive result; a lookup failure stores 0, so the
                // next call retries. Example: available 1025 gives 25, installed 1022 gives 22,
                // and 25 > 22 reports an update.
                cachedVersionCode = try {
                    // Tiramisu and later take the PackageInfoFlags overload; older releases use
                    // the deprecated int-flags form.
                    val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
                    } else {
                        @Suppress("DEPRECATION")
                        context.packageManager.getPackageInfo(context.packageName, 0)
                    }
                    // On API 28+ the long version code is narrowed to Int before the build part is
                    // taken.
                    @Suppress("DEPRECATION")
                    val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        packageInfo.longVersionCode.toInt()
                    } else {
                        packageInfo.versionCode
                    }
                    // Extract build part (e.g. 1022 -> 22) to match availableBuild extraction
                    if (version >= 1000) version % 1000 else version
                } catch (_: Throwable) { 0 }
            }

            // Copies the volatile field once so the check and the comparison use the same value.
            val currentVersionCode = cachedVersionCode
            if (currentVersionCode <= 0) return false

            // The comparison is strict, so an available build equal to the installed one reports
            // no update.
            return availableBuild > currentVersionCode
        }

        private const val CHANNEL_ID = "vpn_foreground_channel"
        /**
         * This id is shared by this service and the backend service, so cancelling it removes
         * whichever notification is showing.
         */
        const val NOTIFICATION_ID = 101

        /**
         * Returns the backend's running VpnService instance, or null if it is not available.
         */
        fun getRunningService(): Service? {
            // The backend's service future is read from its static field `h` via reflection.
            try {
                // Reading the static field passes null as the receiver; a missing field or a wrong
                // type throws and ends in the catch, which returns null.
                val f = AwgBackend::class.java.getDeclaredField("h").apply { isAccessible = true }
                val fut = when (val raw = f.get(null)) {
                    is CompletableFuture<*> -> raw
                    else -> null
                }
                // Only a normally completed future yields a value, so get() returns at once and
                // never blocks the caller.
                return if (fut != null && fut.isDone && !fut.isCancelled && !fut.isCompletedExceptionally) {
                    when (val service = fut.get()) {
                        is Service -> service
                        else -> null
                    }
                } else {
                    null
                }
            } catch (_: Throwable) {
                return null
            }
        }

        fun getActiveRouteName(context: Context): String {
            val prefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
            val persistedName = prefs.getString("last_route_name", null)
            if (!persistedName.isNullOrEmpty()) return persistedName

            val config = prefs.getString("last_used_config", "") ?: ""
            val lines = config.lineSequence().toList()
            val hasFullTunnel = lines.any { line ->
                val normalized = line.trim().lowercase(Locale.ROOT)
                normalized.startsWith("allowedips") && normalized.contains("0.0.0.0/0")
            }

            return if (hasFullTunnel) "VPS London" else "Device Internet"
        }

        /**
         * Promotes the service to the foreground, using SYSTEM_EXEMPTED on Android 14+
         * and falling back to CONNECTED_DEVICE; CONNECTED_DEVICE on Android 10-13.
         */
        fun promoteToForeground(service: Service, notification: Notification) {
            // If the first startForeground throws, the CONNECTED_DEVICE retry runs. A second throw
            // propagates, which is why every caller wraps this call.
            if (Build.VERSION.SDK_INT >= 34) { // Android 14+
                // FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED
                val systemExempted = 1024
                try {
                    service.startForeground(NOTIFICATION_ID, notification, systemExempted)
                } catch (t: Throwable) {
                    android.util.Log.w("NVPN", "SYSTEM_EXEMPTED foreground promotion failed (${service.javaClass.simpleName}): ${t.message}")
                    service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
                }
            } else if (Build.VERSION.SDK_INT >= 29) { // Android 10-13
                // API 29 is the first level with the typed startForeground overload.
                service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            } else { // Android 9 and below
                // Before API 29, startForeground takes no service type.
                service.startForeground(NOTIFICATION_ID, notification)
            }
        }
    }

    // Track the receiver so we can safely unregister it in onDestroy()
    private var screenReceiverRegistered = false

    /**
     * These are filled once by ensureNotificationResources and reused for the life of the
     * instance.
     */
    private var launchPendingIntent: PendingIntent? = null
    private var disconnectPendingIntent: PendingIntent? = null
    private var iconResId: Int = 0
    private var smallIconResId: Int = 0
    /**
     * The last texts written by buildNotification.
     */
    private var statusText: String? = null
    private var trafficText: String? = null
    private var contentText: String? = null

    // Throttle periodic foreground notification refreshes to at most once every 3 seconds.
    @Volatile private var lastUpdateTime = 0L
    private val updateIntervalMs = 3000L
    /**
     * Every refresh and updateRunnable is posted here, so updateNotification always runs on the
     * main thread.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Zero means not loaded yet; buildNotification loads it on first use and keeps it afterwards.
     */
    private var connectionStartTime: Long = 0L

    // Whether this service is currently bound to AbstractBackend.VpnService.
    @Volatile @JvmField var backendBound = false

    // Binds to the running AbstractBackend.VpnService and calls startForeground on it with our
    // notification, so the backend service shows the rich multi-line notification.
    private fun promoteBackendToForeground(notification: Notification) {
        // If the backend service is not running yet, nothing is bound or promoted; a later call
        // has to try again.
        val backendService = getRunningService() ?: return
        if (!backendBound) {
            try {
                val bindIntent = Intent(this, AbstractBackend.VpnService::class.java)
                // bindService returning false leaves backendBound false, so the next call retries
                // the bind. BIND_AUTO_CREATE keeps the backend service alive while this binding
                // exists.
                backendBound = bindService(bindIntent, vpnServiceConnection, Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT)
            } catch (t: Throwable) {
                android.util.Log.w("NVPN", "Failed to bind AbstractBackend.VpnService: ${t.message}")
            }
        }
        try {
            // Uses the same notification id as this service, so both services show a single
            // notification.
            promoteToForeground(backendService, notification)
        } catch (t: Throwable) {
            android.util.Log.w("NVPN", "Failed to promote AbstractBackend.VpnService to foreground: ${t.message}")
        }
    }

    /**
     * Clearing the flag on disconnect makes the next promoteBackendToForeground bind again.
     */
    private val vpnServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Binding alone is enough.
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            backendBound = false
        }
    }

    /**
     * The service is started, not bound, so binding yields no interface.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * At most one refresh is pending at a time; further requests return until it has run.
     */
    @Volatile private var updateScheduled = false

    /**
     * Schedules a notification refresh at most once per [updateIntervalMs].
     */
    private fun scheduleServiceUpdate() {
        // Example: last update at 10000 ms and a call at 11200 ms means 1200 ms have elapsed, so a
        // post is delayed by 1800 ms. A call at 11500 ms returns here because the flag is set. The
        // post runs at about 13000 ms and records that time.
        if (updateScheduled) return

        val now = SystemClock.elapsedRealtime()
        val timeSinceLastMs = now - lastUpdateTime

        if (timeSinceLastMs >= updateIntervalMs) {
            // Enough time has elapsed: update immediately on main thread
            updateScheduled = true
            // Recorded when posting, so the next interval is measured from this request.
            lastUpdateTime = now

            mainHandler.post {
                updateScheduled = false
                refreshState()
            }
        } else {
            // Schedule at next allowed boundary
            val delayMs = updateIntervalMs - timeSinceLastMs
            updateScheduled = true
            mainHandler.postDelayed({
                updateScheduled = false
                // The delayed path records the time it actually ran.
                lastUpdateTime = SystemClock.elapsedRealtime()
                refreshState()
            }, delayMs)
        }
    }

    // Runs on mainHandler and refreshes the notification while the VPN is up.
    @JvmField val updateRunnable = Runnable {
        // If the VPN was just turned off, skip the update.
        if (!VpnUtils.isVpnActive(this@VpnForegroundService)) {
            // The update is skipped while the tunnel is down.
            return@Runnable
        }
        // Each post of this runnable leads to at most one throttled refresh.
        scheduleServiceUpdate()
    }

    // Receives screen on/off and user-present events.
    private val screenStateReceiver = SystemEventReceiver(0, this)

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground on O+. It is low importance with no sound
        // and no badge, so refreshes stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val backgroundChannel = NotificationChannel(CHANNEL_ID, "VPN Connection", NotificationManager.IMPORTANCE_LOW)
            backgroundChannel.setShowBadge(false)
            backgroundChannel.setSound(null, null)
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(backgroundChannel)
        }
        // Cache notification resources up front.
        ensureNotificationResources()

        // Register the screen-state receiver once.
        if (!screenReceiverRegistered) {
            // If registration throws, the flag stays false, so onDestroy does not try to
            // unregister.
            try {
                // Screen on and off broadcasts reach only receivers registered at runtime, which
                // is why this is done in code.
                registerReceiver(screenStateReceiver, IntentFilter().apply {
                    addAction(Intent.ACTION_SCREEN_OFF)
                    addAction(Intent.ACTION_SCREEN_ON)
                    addAction(Intent.ACTION_USER_PRESENT)
                })
                screenReceiverRegistered = true
            } catch (t: Throwable) {
                android.util.Log.w("NVPN", "Failed to register screenStateReceiver: ${t.message}")
            }
        }
    }

    /**
     * Order: unregister the receiver, drop pending refreshes, demote and unbind the backend, then
     * cancel the shared notification id.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Unregister the screen-state receiver safely.
        if (screenReceiverRegistered) {
            // An exception here, such as for a receiver already gone, is ignored so teardown
            // continues.
            try { unregisterReceiver(screenStateReceiver) } catch (_: Throwable) {}
            screenReceiverRegistered = false
        }
        // Remove pending updates on stop
        mainHandler.removeCallbacksAndMessages(null)

        // Make sure no stale foreground notification remains.
        stopBackendForeground()

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Cancels the id that both this service and the backend service use.
        notificationManager?.cancel(NOTIFICATION_ID)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent means the system restarted this sticky service; rebuild the
        // notification and resume only if the VPN is supposed to be up.
        if (intent == null) {
            val prefs = getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
            val wasConnected = prefs.getBoolean("was_vpn_connected", false)
            val isManual = prefs.getBoolean("is_manual_disconnect", false)
            val isAutopilot = prefs.getBoolean("is_autopilot_enabled", false)
            val hasConfig = !prefs.getString("last_used_config", null).isNullOrEmpty()
            // The service promotes itself before checking state, because a service started in the
            // foreground must call startForeground promptly even if it will stop.
            val builtNotification = buildNotification()
            try {
                promoteToForeground(this, builtNotification)
            } catch (t: Throwable) {
                android.util.Log.w("NVPN", "VpnForegroundService startForeground failed on STICKY restart: ${t.message}")
            }
            // Resumes only when a config exists, the user did not disconnect manually, and either
            // the VPN was connected or autopilot is on. Example: config present, not manual,
            // wasConnected false, autopilot true resumes; no config stops.
            if (!hasConfig || isManual || (!wasConnected && !isAutopilot)) {
                stopAndCleanUp()
                return START_NOT_STICKY
            }
            try {
                promoteBackendToForeground(builtNotification)
            } catch (_: Throwable) {}

            // Removing first keeps a single pending runnable. The refresh at 5500 ms lands just
            // after the 5000 ms reconnect check below.
            mainHandler.removeCallbacks(updateRunnable)
            mainHandler.postDelayed(updateRunnable, 5500L)
            CoroutineScope(Dispatchers.IO).launch {
                delay(5000L)
                // If the tunnel came back by itself, nothing more is done.
                if (VpnUtils.isVpnActive(this@VpnForegroundService)) {
                    return@launch
                }
                // Without autopilot, a previously connected VPN keeps the foreground notification
                // but is not reconnected here.
                if (isAutopilot) {
                    try { startTunnel(this@VpnForegroundService) } catch (_: Throwable) {}
                }
            }
            // Sticky, so the system may recreate the service again with a null intent.
            return START_STICKY
        }

        intent.getStringExtra("vpnDisplayName")
        // An intent without an action is treated as START.
        when (intent.action ?: "START") {
            "STOP" -> {
                stopAndCleanUp()
                return START_NOT_STICKY
            }
            "START" -> {
                val builtNotification = buildNotification()
                try {
                    // Without foreground status the service cannot stay, so a failed promotion
                    // stops it.
                    promoteToForeground(this, builtNotification)
                } catch (t: Throwable) {
                    android.util.Log.w("NVPN", "VpnForegroundService startForeground failed: ${t.message}")
                    stopAndCleanUp()
                    return START_NOT_STICKY
                }
                // When no tunnel is up and none is connecting, the service stops right after
                // promotion.
                if (!VpnUtils.isVpnActive(this) && !VpnUtils.isConnecting()) {
                    stopAndCleanUp()
                    return START_NOT_STICKY
                }
                promoteBackendToForeground(builtNotification)
                // Removing before posting prevents duplicate queued refreshes.
                mainHandler.removeCallbacks(updateRunnable)
                mainHandler.post(updateRunnable)
                return START_STICKY
            }
            "ACTION_DISCONNECT" -> {
                // Persist the intentional disconnect state immediately.
                VpnUtils.saveConnectionState(getApplicationContext(), false, true)

                // Notify listeners of the manual disconnect.
                val stateEventHandler = TunnelService.statusEmitter
                // If the holder is null, no event is sent.
                stateEventHandler?.invoke("MANUAL_DOWN")
                mainHandler.removeCallbacksAndMessages(null)
                updateScheduled = false
                // Clean up foreground notifications.
                stopForeground(STOP_FOREGROUND_REMOVE)
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                notificationManager?.cancel(NOTIFICATION_ID)

                // Hold a short partial wake lock while the backend is torn down.
                val powerManager = getSystemService(POWER_SERVICE) as? PowerManager
                // Not reference-counted and with a 4000 ms timeout, so the lock releases itself
                // even if the disconnect never returns, and one release is enough.
                val wakeLock: PowerManager.WakeLock? = try {
                    powerManager?.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "IntrepidVPN:ActionDisconnect"
                    )?.apply {
                        setReferenceCounted(false)
                        acquire(4000L)
                    }
                } catch (_: Throwable) {
                    null
                }

                // Disconnect the backend off the main thread, then release the wake lock.
                CoroutineScope(Dispatchers.IO).launch {
                    delay(50L)
                    try {
                        // Disconnect runs on the IO dispatcher after a 50 ms delay, off the main
                        // thread.
                        headlessStopTunnel(this@VpnForegroundService)
                    } catch (_: Throwable) {}

                    // Checks isHeld first, since the timeout may already have released the lock.
                    if (wakeLock?.isHeld == true) {
                        try { wakeLock.release() } catch (_: Throwable) {}
                    }
                }
                return START_NOT_STICKY
            }
        }

        // Unknown actions neither promote nor request a restart.
        return START_NOT_STICKY
    }

    /**
     * Uses the same preference test as the sticky restart. When it passes, the foreground service
     * is kept; otherwise nothing is done here.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

        // The app was swiped away from recents.
        val prefs = getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
        val wasConnected = prefs.getBoolean("was_vpn_connected", false)
        val isManual = prefs.getBoolean("is_manual_disconnect", false)
        val isAutopilot = prefs.getBoolean("is_autopilot_enabled", false)
        val hasConfig = !prefs.getString("last_used_config", null).isNullOrEmpty()

        if (hasConfig && !isManual && (wasConnected || isAutopilot)) {
            // Keep the service and notification in the foreground; stopForeground is not called here.
            android.util.Log.i("NVPN", "onTaskRemoved: preserving active VPN tunnel and foreground service")
            // Reconnects only when no tunnel is active or connecting, and only with autopilot on.
            if (!VpnUtils.isVpnActive(applicationContext) && !VpnUtils.isConnecting()) {
                CoroutineScope(Dispatchers.IO).launch {
                    if (isAutopilot) {
                        try { startTunnel(this@VpnForegroundService) } catch (_: Throwable) {}
                    }
                }
            }
        }
    }

    /**
     * Shared teardown for STOP, failed START checks and the sticky-restart decision. It drops
     * refreshes, demotes and unbinds the backend, then removes its own foreground state before
     * stopSelf.
     */
    private fun stopAndCleanUp() {
        mainHandler.removeCallbacksAndMessages(null)
        updateScheduled = false
        stopBackendForeground()
        this.stopForeground(STOP_FOREGROUND_REMOVE)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        notificationManager?.cancel(NOTIFICATION_ID)
        stopSelf()
    }

    // Demote the backend-hosted foreground service and unbind. Called when the VPN goes down
    // (disconnect/stop). Safe to call multiple times.
    private fun stopBackendForeground() {
        try {
            val backendService = getRunningService()
            // When getRunningService returns null, there is nothing to demote.
            backendService?.stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (t: Throwable) {
            android.util.Log.w("NVPN", "Failed to demote AbstractBackend.VpnService: ${t.message}")
        }
        // Unbinds only when the flag says a bind succeeded; any exception from unbindService is
        // ignored and the flag is cleared anyway.
        if (backendBound) {
            try { this.unbindService(vpnServiceConnection) } catch (_: Throwable) {}
            backendBound = false
        }
    }

    // Builds the foreground notification; PendingIntents and resource IDs are cached
    // by ensureNotificationResources().
    fun buildNotification(): Notification {
        // Try to load start time if not already loaded
        if (connectionStartTime == 0L) {
            // This reads a separate "WireGuardStats" file. A missing key falls back to the current
            // time, and that time is then kept, so the shown start time does not move between
            // refreshes.
            val prefs = getSharedPreferences("WireGuardStats", Context.MODE_PRIVATE)
            connectionStartTime = prefs.getLong("connectionStartTime", System.currentTimeMillis())
        }

        ensureNotificationResources()

        val newStatus = getActiveRouteName(this)
        // The traffic strings are read at build time, so each refresh shows the current totals.
        val down = EmojiTraceUtils.downloadText
        val up = EmojiTraceUtils.uploadText
        // Example: down "1.2 MB" and up "300 KB" give "↓ 1.2 MB  ↑ 300 KB" collapsed and "↓
        // Download: 1.2 MB   •   ↑ Upload: 300 KB" expanded.
        val newTraffic = "↓ $down  ↑ $up"
        val newDetail = "↓ Download: $down   •   ↑ Upload: $up"
        // Runs on every build and reads preferences each time; only the installed version is
        // cached.
        val hasUpdate = hasUpdateAvailable(this)
        val newContent = if (hasUpdate) {
            "Protected • Update Available"
        } else {
            "Protected"
        }

        statusText = newStatus
        trafficText = newTraffic
        contentText = newContent
        // The button sends ACTION_DISCONNECT back to this service through disconnectPendingIntent.
        val disconnectAction = NotificationCompat.Action.Builder(
            iconResId,
            "Disconnect",
            disconnectPendingIntent
        ).build()
        val builder = NotificationCompat.Builder(
            this@VpnForegroundService, CHANNEL_ID
        ).apply {
            setSubText(newContent)
            setContentTitle(newStatus)
            setContentText(newTraffic)
            setStyle(
                NotificationCompat.BigTextStyle()
                    .setBigContentTitle(newStatus)
                    .bigText(newDetail)
            )
            setSmallIcon(smallIconResId)
            setColor(0xFF109B66.toInt())
            // Only the first post can alert, so three-second refreshes stay silent.
            setOnlyAlertOnce(true)
            // Show the connection start time
            setWhen(connectionStartTime)
            setShowWhen(true)
            // Ongoing, so the user cannot swipe the notification away while the service holds it.
            setOngoing(true)
            setContentIntent(launchPendingIntent)
            addAction(disconnectAction)
        }

        return builder.build()
    }

    // Caches the PendingIntents and icon resource IDs used by the notification
    private fun ensureNotificationResources() {
        if (launchPendingIntent == null) {
            val packageManager = packageManager
            var intent = packageManager.getLaunchIntentForPackage(packageName)
            // If the package has no launcher intent, the code falls back to an activity named
            // MainActivity in the package.
            if (intent == null) {
                intent = Intent().apply {
                    setClassName(packageName, "$packageName.MainActivity")
                }
            }
            // These flags bring an existing activity forward instead of stacking a new one.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP

            // Request codes 0 and 1 keep the launch and disconnect PendingIntents distinct.
            // FLAG_IMMUTABLE is required on API 31+.
            launchPendingIntent = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        if (disconnectPendingIntent == null) {
            val disconnectIntent = Intent(this, VpnForegroundService::class.java).apply {
                action = "ACTION_DISCONNECT"
            }
            disconnectPendingIntent = PendingIntent.getService(
                this, 1, disconnectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        if (iconResId == 0) {
            // getIdentifier returns 0 when the drawable is absent, which triggers the platform
            // fallback.
            val closeId = resources.getIdentifier("ic_lucide_x", "drawable", packageName)
            iconResId = if (closeId == 0) android.R.drawable.ic_menu_close_clear_cancel else closeId
        }
        if (smallIconResId == 0) {
            // Order of preference: ic_qs_vpn, then ic_vpn_notification, then the platform lock
            // icon.
            var sId = resources.getIdentifier("ic_vpn_notification", "drawable", packageName)
            if (sId == 0) sId = android.R.drawable.ic_lock_lock

            // Prefer ic_qs_vpn for the status bar icon when it exists
            val qsVpnId = resources.getIdentifier("ic_qs_vpn", "drawable", packageName)
            smallIconResId = if (qsVpnId != 0) qsVpnId else sId
        }
    }

    /**
     * On Q+ the service re-runs the typed foreground promotion with the new notification. On every
     * version, notify then replaces the notification shown under the shared id.
     */
    fun refreshState() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val newNotification = buildNotification()
        // Re-assert foreground with the refreshed notification and log failures.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                promoteToForeground(this, newNotification)
            } catch (t: Throwable) {
                android.util.Log.w("NVPN", "VpnForegroundService startForeground update failed: ${t.message}")
            }
        }
        notificationManager.notify(NOTIFICATION_ID, newNotification)
    }
}
