/*
 * Connects a Flutter app to a VPN tunnel backend. Calls on the control channel start and stop the
 * tunnel, ask for VPN consent, and save or clear preferences. Two event channels push state
 * strings and traffic statistics back to Flutter. The companion object holds the shared flags
 * (tunnelLive, tunnelActive, connectionState, lastTrafficTime), which other code reads through
 * @JvmField. setStatus and onTunnelStateChanged set those flags and start or stop a one-second
 * statistics poll, which saves its counters to the "WireGuardStats" preferences.
 * onAttachedToEngine must run first, because it sets appContext, which most methods here read.
 */
package app.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Network
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import app.callback.StartCallback
import app.config.ConfigResult
import app.host.HostActivity
import app.session.SessionNotifier
import app.traffic.TrafficManager
import app.vpn2.VpnUtils
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.Tunnel
import app.backend.TunnelState

/**
 * One instance is registered as the plugin and also receives activity results, so the answer to
 * the VPN consent dialog comes back through onActivityResult.
 */
class TunnelService : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
    companion object {
        /**
         * onActivityResult handles only results with this request code and returns false for any
         * other code, so other listeners can take them.
         */
        const val VPN_PERMISSION_REQUEST_CODE = 10014
        /**
         * Invoked by disconnect with "no_connection" once the tunnel has been taken down.
         */
        @JvmField var statusEmitter: VpnStateHandler? = null
        @JvmField var sessionNotifier: SessionNotifier? = null
        /**
         * Updated on every getBackend call, so code holding no instance reaches the same backend.
         */
        @Volatile
        @JvmField var activeBackend: Backend? = null

        /**
         * Time in milliseconds of the last tick in which the byte totals changed; 0 means no tick
         * has set a baseline yet. The statistics loop disconnects after 30 minutes without a
         * change.
         */
        @Volatile
        @JvmField var lastTrafficTime: Long = 0L
        /**
         * While false, the statistics loop waits and reads no counters.
         */
        @Volatile
        var tunnelActive: Boolean = false
        @Volatile
        @JvmField var activeNetwork: Network? = null
        /**
         * Kept equal to the value passed to VpnUtils.setTunnelLive in each place it changes.
         */
        @Volatile
        @JvmField var tunnelLive: Boolean = false

        @JvmField val backendFactory = VpnUtils()
        @JvmField var instance: TunnelService? = null
        val stateMutex = Mutex()
        const val logTag = "NVPN"
        /**
         * Last status string sent toward Flutter. This file uses "no_connection", "connected",
         * "disconnected" and "disconnecting". A new listener receives this value first.
         */
        @Volatile @JvmField var connectionState: String = "no_connection"
        @JvmField val mainHandler = Handler(Looper.getMainLooper())
        @JvmField val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        @JvmField val sharedMap = ConcurrentHashMap<Any, Any>()
        @Volatile @JvmField var underlyingAddresses: Collection<Any?> = emptyList()
        // Set once the underlying network and its addresses are applied; cleared with them.
        @Volatile @JvmField var underlyingSet: Boolean = false

        /**
         * Clears all WireGuard stats.
         */
        fun clearStats(context: Context) {
            // Clears the whole file, including connectionStartTime, so the next startStats begins
            // a fresh duration and zero totals.
            val prefs = context.getSharedPreferences("WireGuardStats", Context.MODE_PRIVATE)
            prefs.edit().clear().apply()
        }

        /**
         * Resets the traffic rates.
         */
        fun resetTrafficRates(service: TunnelService?) {


            // The rates are display strings; "0 B/s" is what getDownloadData and getUploadData
            // return until new ticks arrive.
            TrafficManager.uploadRate = "0 B/s"
            TrafficManager.downloadRate = "0 B/s"


            service?.apply {
                scope.launch(Dispatchers.Main) {

                }
            }
        }

        fun startService(context: Context, vpnName: String) {


            // Only delegates to VpnUtils; the tunnel itself is started elsewhere.
            VpnUtils.startForegroundService(context, vpnName)


        }

        fun stopService(context: Context) {

            VpnUtils.stopForegroundService(context)


        }

    }

    private lateinit var controlChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private lateinit var trafficChannel: EventChannel
    lateinit var appContext: Context
    /**
     * At most one polling coroutine is kept; startStats cancels the previous one before it
     * launches another.
     */
    private var statsJob: Job? = null
    var eventSink: EventChannel.EventSink? = null
    var trafficSink: EventChannel.EventSink? = null
    @JvmField var backend: Backend? = null
    var permissionGranted: Boolean = false
    private var pendingPermissionResult: MethodChannel.Result? = null
    private var pendingStartCallback: StartCallback? = null
    /**
     * Cumulative byte totals from the last tick. A tick whose backend totals differ from these
     * counts as traffic and resets the idle timer.
     */
    var totalRxBytes = 0L
    var totalTxBytes = 0L
    var lastUpdateTime = 0L
    /**
     * Volatile because the loop clears it on an IO thread while main-thread code reads it to
     * decide whether to restart polling.
     */
    @Volatile var statsRunning = false
    var connectionStartTime = 0L
    var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null

    /**
     * Set by getOrCreateTunnel. While null, the statistics and state reads are skipped.
     */
    @JvmField var currentTunnel: WgTunnel? = null
    @JvmField var tunnelName = "intrepid_tunnel"

    var vpnName = "IntrepidVPN"

    /**
     * Completed by the first getBackend call, so coroutines awaiting it resume once the backend
     * exists.
     */
    val backendDeferred = CompletableDeferred<Backend>()

    /**
     * Main.immediate runs a launch started on the main thread inline until its first suspension,
     * so status changes take effect before the caller continues.
     */
    val scope = CoroutineScope(Job() + Dispatchers.Main.immediate)

    // The plug-in's tunnel callbacks: one for a new connect, one for a tunnel taken over as it is.
    val tunnelCallback = StateChangeForwarder(this, 3)
    val restoredTunnelCallback = StateChangeForwarder(this, 4)

    // True from the tunnel's change to disconnected until it is connected again.
    @JvmField var stopped = false

    /**
     * Sends every status to Flutter, even a repeated one, but changes the flags only as follows.
     * On a real change, "no_connection" or "disconnected" clears the live flags and sets stopped,
     * and "connected" sets them and starts polling. On a repeated status, polling is resumed only
     * if the tunnel is still live.
     */
    fun setStatus(newStatus: String) {
        scope.launch {

            val oldStatus = connectionState
            connectionState = newStatus

            // Event sinks must be called on the platform main thread. Send errors are logged and
            // do not stop the flag updates below.
            mainHandler.post {
                try {
                    eventSink?.success(newStatus)
                } catch (e: Exception) {
                    Log.w(logTag, "setStatus: EventChannel send failed: ${e.message}")
                }
            }

            // Example: the status was "connected" and "disconnected" arrives, so this branch
            // clears tunnelLive and stops polling. If "connected" arrives twice, the else branch
            // below runs instead.
            if (oldStatus != newStatus) {
                when (newStatus) {
                    "no_connection", "disconnected" -> {
                        VpnUtils.setTunnelLive(false)
                        tunnelLive = false
                        tunnelActive = false
                        lastTrafficTime = 0L
                        stopped = true
                        stopStats()
                    }

                    "connected" -> {
                        stopped = false
                        VpnUtils.setTunnelLive(true)
                        tunnelLive = true
                        tunnelActive = true
                        startStats()
                    }
                }
            } else {
                when (newStatus) {
                    "connected" -> if (tunnelLive) {
                        tunnelActive = true
                        if (!statsRunning) startStats()
                    }

                    "no_connection", "disconnected" -> {
                        tunnelActive = false
                        lastTrafficTime = 0L
                        stopStats()
                    }

                    else -> if (tunnelLive) {
                        if (!statsRunning) startStats()
                    } else {
                        tunnelActive = false
                        lastTrafficTime = 0L
                        stopStats()
                    }
                }
            }
        }
    }

    /**
     * Reads appContext, so it must not run before onAttachedToEngine. Start time and totals are
     * restored from the preferences before any polling begins.
     */
    fun startStats() {

        if (tunnelName.isEmpty()) {
            Log.e("NVPN", "Tunnel name has not been initialized!")
            return
        }

        statsJob?.cancel()
        statsJob = null

        val prefs = appContext.getSharedPreferences("WireGuardStats", Context.MODE_PRIVATE)

        val savedStartTime = prefs.getLong("connectionStartTime", 0)
        // A saved start time is reused only while the VPN is still active. For example, reopening
        // the app during a session keeps the original duration, while a saved time with no active
        // VPN is replaced with the current time.
        if (savedStartTime != 0L && isTunnelUp()) {
            connectionStartTime = savedStartTime
        } else {
            connectionStartTime = System.currentTimeMillis()
            prefs.edit().putLong("connectionStartTime", connectionStartTime).apply()
        }

        totalRxBytes = prefs.getLong("totalRx", 0)
        totalTxBytes = prefs.getLong("totalTx", 0)
        lastUpdateTime = 0L

        val pm = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Polling needs a Flutter traffic listener and an interactive screen. A missing
        // PowerManager is treated as interactive.
        val allow = trafficSink != null && (pm == null || pm.isInteractive)
        if (!allow) { statsRunning = false; return }

        statsRunning = true
        statsJob = scope.launch(Dispatchers.IO) {

            var tickCount = 0

            // Both conditions are checked again every second, so turning the screen off or
            // detaching the sink ends the loop.
            while (trafficSink != null && (pm == null || pm.isInteractive)) {

                if (!isTunnelUp()) break


                delay(1000)

                // Until the tunnel is active, each pass waits one second, sends a disconnected
                // notice and reads no counters.
                if (!tunnelActive) {
                    // Tunnel not active yet
                    sessionNotifier?.notifyVpnDisconnected()

                    continue
                }

                tunnelActive = true

                try {

                    val backend = getBackend()

                    // A ConcurrentModificationException while reading statistics counts as no
                    // reading. rx and tx then fall back to the previous totals, so that tick shows
                    // no traffic.
                    val stats = try {
                        currentTunnel?.let { backend.getStatistics(it) }
                    } catch (cme: ConcurrentModificationException) {
                        null
                    }

                    val now = System.currentTimeMillis()

                    val rx = stats?.totalRx() ?: totalRxBytes
                    val tx = stats?.totalTx() ?: totalTxBytes

                    // The first tick sets the idle baseline, so the 30-minute count starts at the
                    // first reading instead of at zero.
                    if (lastTrafficTime == 0L) lastTrafficTime = now

                    if (rx != totalRxBytes || tx != totalTxBytes) lastTrafficTime = now

                    // tickCount is incremented before the call, so the first tick passes 1.
                    TrafficManager.processTrafficTick(
                        rx, tx,
                        ++tickCount, now
                    ) {
                        TrafficManager.broadcastTrafficStats(
                            context = appContext,
                            connectionStartTime = connectionStartTime,
                            totalRxBytes = totalRxBytes,
                            totalTxBytes = totalTxBytes,
                            duration = System.currentTimeMillis() - connectionStartTime
                        )
                    }

                    totalRxBytes = rx
                    totalTxBytes = tx
                    lastUpdateTime = now

                    // The totals are saved every tick, so a later startStats can continue from
                    // them.
                    prefs.edit().apply {
                        putLong("totalRx", totalRxBytes)
                        putLong("totalTx", totalTxBytes)
                        putLong("lastUpdateTime", lastUpdateTime)
                        putLong("connectionStartTime", connectionStartTime)
                        apply()
                    }

                    // This is idle time since the last byte change, not time connected. Example:
                    // the last change at 10:00:00.000 and now at 10:30:00.000 gives 1,800,000 ms,
                    // which meets 30 * 60 * 1000 and disconnects.
                    val uptime = now - lastTrafficTime

                    if (uptime >= 30 * 60 * 1000) {
                        setStatus("no_connection")
                        disconnect { }
                        sessionNotifier?.notifyVpnDisconnected()
                        break               // escape loop immediately
                    }

                } catch (e: Throwable) {
                    Log.e("NVPN", "[startStats.loop] error: ${e.message}")
                }
            }

            // cleanup when screen off or traffic sink detached
            statsRunning = false
            stopStats()
        }
    }

    /**
     * Cancels polling and saves the totals. The save is skipped when lastUpdateTime is 0, meaning
     * no tick has run since the last reset, so zeros never overwrite saved totals. Errors while
     * saving are ignored.
     */
    fun stopStats() {
        statsRunning = false
        statsJob?.cancel()
        statsJob = null

        if (lastUpdateTime > 0L) {
            try {
                val prefs =
                    appContext.getSharedPreferences("WireGuardStats", Context.MODE_PRIVATE)
                prefs.edit().apply {
                    putLong("totalRx", totalRxBytes)
                    putLong("totalTx", totalTxBytes)
                    putLong("lastUpdateTime", lastUpdateTime)
                    putLong("connectionStartTime", connectionStartTime)
                    apply()
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Makes a new tunnel when there is none or the name differs. With the same name the object is
     * reused, and its callback is replaced only when a non-null one is given. Example: asking for
     * "a" again with a null callback keeps the earlier callback.
     */
    fun getOrCreateTunnel(name: String, callback: ((Any?) -> Unit)?): WgTunnel {

        if (currentTunnel == null || currentTunnel?.name != name) {
            currentTunnel = WgTunnel(name, callback)
        } else if (callback != null) {
            currentTunnel?.callback = callback
        }

        return currentTunnel as WgTunnel
    }

    /**
     * Makes the plug-in's callback the current tunnel's listener, then reports through it the state
     * that the tunnel reached before.
     */
    fun registerStateListener() {
        val tunnel = currentTunnel ?: return
        tunnel.callback = tunnelCallback
        try {
            // The current state is replayed at once, because changes made before this listener was
            // attached would otherwise never reach it. A failure is only logged.
            tunnelCallback.onEvent(getBackend().getState(tunnel))
        } catch (e: Throwable) {
            Log.w(logTag, "registerStateListener: ${e.message}")
        }
    }

    // Polling stops with the screen and resumes when it comes back on while a listener waits.
    fun canResume(): Boolean = trafficSink != null && !statsRunning

    // Auto-Pilot's screen wake (screenWakeup) follows the polling.
    fun onScreenOn() { startStats(); app.vpn3.AutoVpnManager.onScreenOn(appContext) }

    /**
     * Stopping saves the totals, so onScreenOn's startStats continues from them.
     */
    fun onScreenOff() = stopStats()

    /**
     * Creates the backend lazily from appContext through the shared factory, then publishes it to
     * activeBackend and completes backendDeferred once.
     */
    fun getBackend(): Backend {
        if (backend == null) backend = backendFactory.getOrCreateBackend(appContext)
        activeBackend = backend
        if (!backendDeferred.isCompleted) backendDeferred.complete(backend!!)
        return this.backend as Backend
    }

    @JvmField var tunnelConfig: ConfigResult? = null

    /**
     * Sets the static instance and notifier, opens the three channels, stores appContext, then
     * installs the handlers and schedules a state restore.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        instance = this
        sessionNotifier = SessionNotifier(this)
        val messenger = flutterPluginBinding.binaryMessenger

        controlChannel = MethodChannel(
            messenger,
            "ralrolix.group.wireguard_flutter_plus/wgcontrol"
        )

        eventChannel = EventChannel(messenger, "ralrolix.group.wireguard_flutter_plus/wgstage")

        trafficChannel = EventChannel(messenger, "ralrolix.group.wireguard_flutter_plus/traffic")

        // Must be set before the stream handlers below, because their onListen calls startStats,
        // which reads appContext.
        appContext = flutterPluginBinding.applicationContext

        controlChannel.setMethodCallHandler(this)


        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
                eventSink = sink
                // A new listener receives the current state at once instead of waiting for the
                // next change.
                sink?.success(connectionState)
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })

        trafficChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
                trafficSink = sink
                // Opening the traffic stream starts polling and closing it stops polling. This
                // pairing is what makes canResume meaningful.
                startStats()
            }

            override fun onCancel(arguments: Any?) {
                trafficSink = null
                stopStats()
            }
        })

        // restore persisted state
        scope.launch(Dispatchers.IO) {

            // The restore runs 100 ms after attach on an IO thread. It decides between "connected"
            // and "no_connection" from the backend state and cached signals.
            delay(100) // let UI settle

            try {
                val b = getBackend()
                val cfgState = try {
                    currentTunnel?.let { b.getState(it) }
                } catch (cme: ConcurrentModificationException) {
                    null
                }

                val wasConnected = VpnUtils.wasVpnConnected(appContext)
                val isLive = tunnelLive
                val isActive = tunnelActive

                // Only connected if the backend or the cached signals say so
                val liveConnected = (cfgState == TunnelState.UP) || isLive || isActive || wasConnected

                if (liveConnected) {
                    VpnUtils.setTunnelLive(true)
                    tunnelLive = true
                    tunnelActive = true
                    setStatus("connected")
                } else {
                    VpnUtils.setTunnelLive(false)
                    tunnelLive = false
                    tunnelActive = false
                    VpnUtils.saveConnectionState(appContext, false, null)
                    lastTrafficTime = 0L
                    setStatus("no_connection")
                    stopStats()
                }
            } catch (_: Throwable) {
                // fallback to cached if backend throws
                val wasConnected = VpnUtils.wasVpnConnected(appContext)
                if (wasConnected || tunnelLive || tunnelActive) {
                    VpnUtils.setTunnelLive(true)
                    tunnelLive = true
                    tunnelActive = true
                    setStatus("connected")
                } else {
                    VpnUtils.setTunnelLive(false)
                    tunnelLive = false
                    tunnelActive = false
                    VpnUtils.saveConnectionState(appContext, false, null)
                    lastTrafficTime = 0L
                    setStatus("no_connection")
                    stopStats()
                }
            }
        }

    }

    /**
     * Called with backend states. UP resets the counters and start time only on the change from
     * inactive to active; any other state counts as down and also clears the saved statistics.
     */
    fun onTunnelStateChanged(tunnelState: TunnelState) {
        scope.launch {

            if (tunnelState == TunnelState.UP) {
                if (!tunnelLive) {
                    tunnelLive = true
                    VpnUtils.setTunnelLive(true)
                }
                if (!tunnelActive) {
                    tunnelActive = true
                    connectionStartTime = System.currentTimeMillis()
                    totalRxBytes = 0L
                    totalTxBytes = 0L
                    lastUpdateTime = 0L
                    lastTrafficTime = 0L
                }
                // The status is sent only while a Flutter listener is attached. Without one,
                // connectionState keeps its old value.
                if (eventSink != null) setStatus("connected")
                if (!statsRunning) startStats()
            } else {
                tunnelLive = false
                tunnelActive = false
                VpnUtils.setTunnelLive(false)
                lastTrafficTime = 0L
                if (eventSink != null) setStatus("disconnected")
                stopStats()
                clearStats(appContext)
            }
        }
    }

    /**
     * Answers both the pending consent reply and the pending start callback with the same result,
     * then clears both so none is answered twice.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == VPN_PERMISSION_REQUEST_CODE) {
            val granted = (resultCode == android.app.Activity.RESULT_OK)
            permissionGranted = granted
            pendingPermissionResult?.let { result ->
                scope.launch(Dispatchers.Main) { result.success(granted) }
                pendingPermissionResult = null
            }
            pendingStartCallback?.respond(granted)
            pendingStartCallback = null
            return true
        }
        return false
    }

    override fun onMethodCall(call: MethodCall, rawResult: MethodChannel.Result) {

        when (call.method) {
            "initialize" -> {
                val localizedDescription = call.argument<Any>("localizedDescription").toString()
                val vpnName = call.argument<String>("vpnName") ?: "IntrepidVPN"

                // The call is answered only after the name is stored.
                scope.launch(Dispatchers.IO) {
                    this@TunnelService.vpnName = vpnName
                    replyWith(rawResult, null)
                }
            }

            "start" -> {
                var wgQuickConfig = call.argument<Any>("wgQuickConfig").toString()
                // Empty strings count as absent, so no empty entry is written into the config.
                val excludedApps = call.argument<String>("excludedApps")?.ifEmpty { null }
                val includedApps = call.argument<String>("includedApps")?.ifEmpty { null }
                val routeTitle = call.argument<String>("routeTitle")?.ifEmpty { null }


                if (!routeTitle.isNullOrEmpty()) {

                    appContext.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putString("last_route_name", routeTitle)
                        .apply()
                }

                // The line is inserted right after the first [Interface] header, matched without
                // case. If both lists are given, IncludedApplications ends up above
                // ExcludedApplications, for example "[Interface]\nIncludedApplications =
                // x\nExcludedApplications = y\n...". A config without the header stays unchanged.
                if (excludedApps != null) {
                    wgQuickConfig = wgQuickConfig.replaceFirst(
                        Regex("(?i)\\[Interface\\]"),
                        "[Interface]\nExcludedApplications = $excludedApps"
                    )
                }

                if (includedApps != null) {
                    wgQuickConfig = wgQuickConfig.replaceFirst(
                        Regex("(?i)\\[Interface\\]"),
                        "[Interface]\nIncludedApplications = $includedApps"
                    )
                }

                val startCallback = StartCallback(this, rawResult, wgQuickConfig)

                // prepare returns null when consent is already given, and otherwise an Intent for
                // the system consent dialog.
                val intent = VpnService.prepare(appContext)


                if (intent != null) {

                    val act = activity
                    if (act == null) {

                        // Without an activity the dialog cannot be shown, so the start is refused
                        // at once.
                        startCallback.respond(false)
                        return
                    }

                    // Kept until onActivityResult delivers the user's choice.
                    pendingStartCallback = startCallback
                    act.startActivityForResult(intent, VPN_PERMISSION_REQUEST_CODE)
                } else {

                    permissionGranted = true
                    startCallback.respond(true)

                }
            }

            "stop" -> {


                // The Flutter call is answered with "no_connection", or with null when no backend
                // was ever created.
                disconnect { value -> replyWith(rawResult, value) }
            }

            "stage" -> rawResult.success(VpnUtils.getStatus(appContext))

            "saveConfig" -> {
                val configToSave = call.argument<String>("wgQuickConfig")
                // Start with our safe default
                var nameToUse = "intrepid_tunnel"
                val explicitTunnelName = call.argument<String>("tunnelName")
                val routeTitle = call.argument<String>("routeTitle")


                // Save the WireGuard config only if a config string is provided.
                if (configToSave != null && configToSave.isNotEmpty()) {
                    // Name priority: the explicit argument, then the current tunnelName, then the
                    // default set above.
                    if (explicitTunnelName != null) {
                        nameToUse = explicitTunnelName
                    } else if (this.tunnelName.isNotEmpty()) {
                        nameToUse = this.tunnelName
                    }
                    // The route title is saved together with the config
                    saveLastUsed(nameToUse, configToSave, routeTitle)
                } else {
                    // Without a config string, only the route title is saved.
                    if (!routeTitle.isNullOrEmpty()) {
                        val prefs = appContext.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
                        prefs.edit().putString("last_route_name", routeTitle).apply()
                    }
                }

                rawResult.success(null)
            }

            "clearVpnPrefs" -> {
                // Clears the native keys and the matching keys in the file that Flutter's
                // shared_preferences plugin stores under a "flutter." prefix.
                val prefs = appContext.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
                prefs.edit()
                    .remove("last_used_config")
                    .remove("last_used_tunnel")
                    .remove("last_route_name")
                    .remove("is_autopilot_enabled")
                    .remove("was_vpn_connected")
                    .remove("is_manual_disconnect")
                    .apply()

                val flutterPrefs = appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                flutterPrefs.edit()
                    .remove("flutter.last_used_config")
                    .remove("flutter.last_route_name")
                    .remove("flutter.is_autopilot_enabled")
                    .apply()

                Log.i(logTag, "clearVpnPrefs: Cleared last_used_config, last_used_tunnel, last_route_name, is_autopilot_enabled, was_vpn_connected, is_manual_disconnect")
                rawResult.success(null)
            }

            "getDownloadData" -> {

                scope.launch(Dispatchers.IO) {
                    replyWith(rawResult, TrafficManager.downloadRate)
                }
            }

            "getUploadData" -> {

                scope.launch(Dispatchers.IO) {
                    replyWith(rawResult, TrafficManager.uploadRate)
                }
            }

            "checkPermission" -> {

                // Answers null at once. The dialog's result only updates permissionGranted,
                // because no pending result is stored here.
                val intent = VpnService.prepare(appContext)
                if (intent != null) {
                    permissionGranted = false

                    activity?.startActivityForResult(intent, VPN_PERMISSION_REQUEST_CODE)
                } else {
                    permissionGranted = true
                }
                rawResult.success(null)
            }

            "checkVpnPermission" -> {

                // Unlike checkPermission, this call answers only after the dialog, with true or
                // false, or with the NO_ACTIVITY error when nothing can show it.
                val intent = VpnService.prepare(appContext)
                if (intent != null) {
                    val act = activity
                    if (act == null) {

                        rawResult.error(
                            "NO_ACTIVITY",
                            "Activity is null, cannot request VPN permission",
                            null
                        )
                        return
                    }
                    pendingPermissionResult = rawResult
                    act.startActivityForResult(intent, VPN_PERMISSION_REQUEST_CODE)
                } else {

                    permissionGranted = true
                    rawResult.success(true)
                }
            }

            else -> {

                // Unknown methods are reported as not implemented.
                scope.launch(Dispatchers.Main) {
                    rawResult.notImplemented()
                }
            }
        }
    }

    /**
     * Clears the timers and marks "disconnecting" at once on the caller's thread. The IO coroutine
     * then clears the statistics and asks the backend to bring the tunnel down.
     */
    private fun disconnect(callback: (Any?) -> Unit) {

        statsRunning = false
        connectionStartTime = 0L

        connectionState = "disconnecting"
        lastTrafficTime = 0L

        VpnUtils.saveConnectionState(appContext, false, null)

        // Launch disconnect logic on a background coroutine
        scope.launch(Dispatchers.IO) {
            stopStats()
            clearStats(appContext)

            // Uses the field rather than getBackend, so no backend is created just to stop one.
            // Without a backend the callback gets null and the flags in the finally block stay
            // unchanged.
            val b = backend
            if (b == null) {

                callback(null)
                return@launch
            }

            try {
                // Always try to bring tunnel down
                currentTunnel?.let { b.setState(it, TunnelState.DOWN, null) }
            } catch (_: Throwable) {
            } finally {
                // Always update state + notify UI
                tunnelActive = false
                VpnUtils.setTunnelLive(false)
                lastTrafficTime = 0L
                connectionState = "no_connection"
                statusEmitter?.invoke("no_connection")

                callback("no_connection")
            }
        }
    }


    fun replyWith(rawResult: MethodChannel.Result, value: Any?) {
        // Every reply goes through the main thread, so this is safe to call from IO coroutines.
        scope.launch(Dispatchers.Main) { rawResult.success(value) }
    }

    fun isTunnelUp(): Boolean {
        // Delegates to VpnUtils; both startStats checks use this value, not tunnelLive.
        return VpnUtils.isVpnActive(appContext)
    }

    /**
     * Saves the last used tunnel name and config.
     */
    fun saveLastUsed(name: String, config: String, routeTitle: String? = null) {
        // An empty or null route title leaves the stored route name unchanged.
        val prefs = appContext.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString("last_used_tunnel", name)
            putString("last_used_config", config)

            if (!routeTitle.isNullOrEmpty()) {
                putString("last_route_name", routeTitle)
            }

            apply()
        }
        Log.i(logTag, "Saved last used tunnel: $name, routeTitle: $routeTitle")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The static instance is cleared only when it still points to this plugin, so a newer one
        // stays registered.
        if (instance == this) instance = null

        // Clear all sinks and stop observers
        trafficSink = null
        eventSink = null
        // Sinks are cleared before stopStats, so no polling loop keeps emitting after detach.
        stopStats()

        // Disconnect all handlers
        controlChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        trafficChannel.setStreamHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = if (binding.activity is HostActivity) binding.activity else binding.activity
        activityBinding = binding
        // Registration is needed for the consent dialog's result to reach onActivityResult. It is
        // undone on each detach below.
        binding.addActivityResultListener(this)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = if (binding.activity is HostActivity) binding.activity else binding.activity
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        // After this, startActivityForResult cannot be reached from the permission calls until an
        // activity attaches again.
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }

    // Error reply on the main thread
    fun replyError(result: MethodChannel.Result, message: String) {
        scope.launch(Dispatchers.Main) {
            // Every native failure uses the fixed code "native_error", and the message carries the
            // detail.
            result.error("native_error", message, null)
        }
    }
}
