/*
 * Decides when to bring the VPN tunnel up or down from the device's network state, and holds the
 * shared state that gates those decisions. Helpers that detect a non-VPN network or home Wi-Fi
 * feed runEvaluation, which runs each pass under the stateCheck mutex: it disconnects on home
 * Wi-Fi, otherwise connects through checkVpnConnectionSuspend, and retries once after a failure.
 * reEvaluateNow launches runEvaluation, and evaluate launches screenWakeRecovery or
 * screenWakeDelay; both coalesce requests through lock, evaluationJob and evaluationPending.
 * scheduleReconnect handles users with autopilot off who were previously connected. initialize
 * loads the persisted manual-disconnect flag once and registers the network callbacks that later
 * trigger this work.
 */
package app.vpn3

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.PowerManager
import android.util.Log
import app.vpn.TunnelService
import app.vpn.VpnStateHandler
import app.vpn.headlessStopTunnel
import app.vpn.startTunnel
import app.vpn2.VpnUtils
import com.intrepid.vpn.AutoVpnReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentLinkedQueue

object AutoVpnManager {
    /**
     * SupervisorJob keeps a failing child job from cancelling the others in the scope.
     * Dispatchers.IO suits the blocking system-service and preference calls made inside these
     * jobs.
     */
    @JvmField val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var networkCallback: VpnNetworkCallback? = null
    /**
     * Held for the whole body of each runEvaluation pass, including any cooldown delay. evaluate
     * and reEvaluateNow check isLocked and set evaluationPending instead of launching new work
     * while a pass runs.
     */
    private val stateCheck = Mutex()
    /**
     * Monitor for the check-then-launch of evaluationJob in evaluate and reEvaluateNow, so two
     * callers cannot both see no active job and both start one.
     */
    @JvmField val lock = Any()
    @JvmField @Volatile var evaluationJob: Job? = null
    /**
     * Set when a request arrives while work is already running, or by runEvaluation's own retry.
     * runEvaluation clears it at the start of each pass and loops again if it is set again by the
     * end of that pass.
     */
    @JvmField @Volatile var evaluationPending = false

    /**
     * Completion callbacks queued by reEvaluateNow. Whichever launched job finishes next delivers
     * them, so a caller that joined a running evaluation is still called back. The concurrent
     * queue lets callers add from any thread while a job drains it.
     */
    private val pendingCallbacks = ConcurrentLinkedQueue<() -> Unit>()

    @Volatile private var initialized = false
    /**
     * Start time of the last scheduleReconnect attempt. It is used only there, for the 5 s
     * throttle.
     */
    @Volatile private var lastAttemptTime = 0L
    /**
     * True only while checkVpnConnectionSuspend is running. scheduleReconnect returns early while
     * it is set.
     */
    @JvmField @Volatile var connectInProgress = false
    /**
     * Reset to 0 on a successful start and incremented on each failure or exception. With 3 or
     * more failures, scheduleReconnect refuses to run until 30 s have passed since
     * lastFailureTime.
     */
    @JvmField @Volatile var failureCount = 0
    @JvmField @Volatile var lastFailureTime = 0L
    /**
     * Suppresses automatic connects while true. setManualDisconnect mirrors it to
     * "is_manual_disconnect". runEvaluation, evaluate and reEvaluateNow clear it automatically
     * once home Wi-Fi is detected.
     */
    @JvmField @Volatile var manualDisconnect = false
    /**
     * Never set in this object. Every reconnect path here skips its work while it is true.
     */
    @JvmField @Volatile var internalRestart = false
    /**
     * Time of the last auto-connect attempt in runEvaluation. Non-immediate passes wait until 4 s
     * have passed since it.
     */
    private var lastAutoConnectTime = 0L
    private var pendingIntentRegistered = false

    // Runs and removes every queued callback; failures of single callbacks are ignored
    fun drainPendingCallbacks() {
        // poll returns null once the queue is empty, which ends the loop. A callback added during
        // the drain also runs, and one throwing callback does not stop the rest.
        while (true) {
            val next = pendingCallbacks.poll() ?: break
            try {
                next()
            } catch (_: Throwable) {}
        }
    }

    // Check if any non-VPN network is available to connect with.
    // Prefer scanning allNetworks for capability-based detection across SDKs.
    fun hasNonVpnNetwork(context: Context): Boolean {
        // A missing connectivity service reads as "no network".
        val mgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        try {
            // allNetworks includes VPN networks, which are skipped along with networks lacking
            // internet capability. Of the rest, only Wi-Fi, cellular or Ethernet transports count,
            // so a network with internet over any other transport is passed over.
            for (n in mgr.allNetworks) {
                val c = mgr.getNetworkCapabilities(n) ?: continue
                val isVpn = c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                if (isVpn) continue
                val internet = c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                if (!internet) continue
                // Consider wifi/cellular/ethernet as viable non-VPN networks
                if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return true
                }
            }
        } catch (_: Throwable) {}
        // Reached when nothing qualifies, and also when any system call in the scan throws.
        return false
    }

    // The network the tunnel should run over: the active network unless it is the VPN, else the
    // first non-VPN network with internet; null when there is none.
    @JvmStatic fun findBestNetwork(context: Context): Network? {
        val mgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        // The active network is placed first so it wins whenever it qualifies. Otherwise the first
        // qualifying entry of allNetworks is returned. The active network may appear twice in the
        // list, but firstOrNull stops at the first match. Unlike hasNonVpnNetwork, no transport
        // type is required.
        return try {
            (listOfNotNull(mgr.activeNetwork) + mgr.allNetworks).firstOrNull { n ->
                val c = mgr.getNetworkCapabilities(n)
                c != null && !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Read from preferences on every call rather than cached, so a change made elsewhere takes
     * effect on the next check. Defaults to off.
     */
    @JvmStatic fun isAutopilotEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("is_autopilot_enabled", false)
    }

    // Strict Home Wi-Fi detection with SSID priority
    @JvmStatic fun isOnHomeWifi(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // Builds the Wi-Fi candidate list with the active network first, if it is Wi-Fi, followed
        // by the other Wi-Fi networks. The contains check keeps the active one from being added
        // twice.
        val allWifiNetworks = mutableListOf<Network>()

        val activeNetwork = cm.activeNetwork
        if (activeNetwork != null) {
            val caps = cm.getNetworkCapabilities(activeNetwork)
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                allWifiNetworks.add(activeNetwork)
            }
        }

        for (n in cm.allNetworks) {
            if (!allWifiNetworks.contains(n)) {
                val caps = cm.getNetworkCapabilities(n)
                if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                    allWifiNetworks.add(n)
                }
            }
        }

        // With no Wi-Fi network at all, the answer is false and the interface scan in step 4 is
        // never reached.
        if (allWifiNetworks.isEmpty()) {
            return false
        }

        for (network in allWifiNetworks) {
            // Each candidate goes through the SSID test and then the subnet test. The first
            // candidate that yields a readable SSID, or a definite IPv4 answer, ends the whole
            // method.
            val caps = cm.getNetworkCapabilities(network)

            // 1. Check SSID directly (Highest Priority)
            try {
                var ssid: String? = null
                // transportInfo carries WifiInfo only from Q on. On older versions ssid stays null
                // and the WifiManager fallback below is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val transportInfo = caps?.transportInfo
                    if (transportInfo is android.net.wifi.WifiInfo) {
                        ssid = transportInfo.ssid
                    }
                }

                // Fallback for older SDKs or if transportInfo is not WifiInfo
                if (ssid.isNullOrEmpty() || ssid == "<unknown ssid>") {
                    // connectionInfo describes the device's current Wi-Fi connection as a whole,
                    // not this particular Network object.
                    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? android.net.wifi.WifiManager
                    val wifiInfo = wifiManager?.connectionInfo
                    ssid = wifiInfo?.ssid
                }

                // "<unknown ssid>" is the platform's placeholder when the SSID is withheld from
                // the app, so it is treated like a missing value and the subnet checks run
                // instead.
                if (!ssid.isNullOrEmpty() && ssid != "<unknown ssid>") {
                    var cleanSsid = ssid.trim()
                    // Remove quotes if present
                    if (cleanSsid.length >= 2 && cleanSsid.startsWith("\"") && cleanSsid.endsWith("\"")) {
                        // Android reports SSIDs wrapped in double quotes. For example, "\"Home\""
                        // becomes "Home". A lone quote character (length 1) is left unchanged by
                        // the length guard.
                        cleanSsid = cleanSsid.substring(1, cleanSsid.length - 1)
                    }

                    // Any readable SSID decides the result outright, true only for the fixed name
                    // compared case-insensitively. Subnet checks and later networks are then
                    // skipped even when this returns false.
                    return if (cleanSsid.equals("Euphoria", ignoreCase = true)) {
                        Log.d("AutoVpnManager", "Detected Home Wi-Fi by SSID: $cleanSsid")
                        true
                    } else {
                        Log.d("AutoVpnManager", "Connected to non-home Wi-Fi SSID: $cleanSsid")
                        false
                    }
                }
            } catch (ex: Throwable) {
                Log.w("AutoVpnManager", "Error checking Wi-Fi SSID: ${ex.message}")
            }

            // 2. Check LinkProperties (IP Addresses, Gateway, DNS)
            var statedWifiSubnet = false
            // Any interface address, route gateway or DNS server starting with the fixed
            // "192.168.86." prefix means home. statedWifiSubnet records that the network showed
            // some other usable IPv4 address or gateway, which makes a non-match final.
            try {
                val linkProps = cm.getLinkProperties(network)
                if (linkProps != null) {
                    // Check IP Addresses
                    for (linkAddr in linkProps.linkAddresses) {
                        val addr = linkAddr.address.hostAddress
                        if (addr != null) {
                            if (addr.startsWith("192.168.86.")) {
                                Log.d("AutoVpnManager", "Detected Home Subnet by IP on Wi-Fi: $addr")
                                return true
                            }
                            // It's a valid non-loopback IPv4 on Wi-Fi. This means it probably isn't IPv6-only.
                            if (!linkAddr.address.isLoopbackAddress && !linkAddr.address.isLinkLocalAddress && addr.contains(".")) {
                                statedWifiSubnet = true
                            }
                        }
                    }
                    // Check Gateway / Route
                    for (route in linkProps.routes) {
                        val gateway = route.gateway
                        if (gateway != null) {
                            val gwAddr = gateway.hostAddress
                            if (gwAddr != null) {
                                if (gwAddr.startsWith("192.168.86.")) {
                                    Log.d("AutoVpnManager", "Detected Home Subnet by Gateway on Wi-Fi: $gwAddr")
                                    return true
                                }
                                if (gwAddr.contains(".") && gwAddr != "0.0.0.0") {
                                    statedWifiSubnet = true
                                }
                            }
                        }
                    }
                    // Check DNS Servers
                    for (dns in linkProps.dnsServers) {
                        val dnsAddr = dns.hostAddress
                        // DNS servers can only confirm home. A non-matching DNS address does not
                        // set statedWifiSubnet.
                        if (dnsAddr != null && dnsAddr.startsWith("192.168.86.")) {
                            Log.d("AutoVpnManager", "Detected Home Subnet by DNS on Wi-Fi: $dnsAddr")
                            return true
                        }
                    }
                }
            } catch (ex: Throwable) {
                Log.w("AutoVpnManager", "Error checking link properties: ${ex.message}")
            }

            // 3. Fallback to NetworkInterface listing (Only if this Wi-Fi network didn't provide a valid IPv4 subnet)
            if (statedWifiSubnet) {
                // This Wi-Fi network had a real IPv4 address or gateway outside the home prefix,
                // so the answer is final. Later Wi-Fi candidates and the interface scan are not
                // tried.
                return false
            }
        }

        // 4. Comprehensive fallback: Check all currently active network interfaces (only if no wifi network provided a conclusive subnet)
        try {
            // Reached only when every Wi-Fi candidate lacked both a readable SSID and IPv4
            // evidence, for example on IPv6-only links. It scans up, non-loopback interfaces whose
            // names start with "wlan" or "eth" for an address with the home prefix.
            val interfaces = java.net.NetworkInterface.getNetworkInterfaces()
            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    val iface = interfaces.nextElement()
                    if (iface.isUp && !iface.isLoopback && (iface.name.startsWith("wlan") || iface.name.startsWith("eth"))) {
                        val addrs = iface.inetAddresses
                        while (addrs.hasMoreElements()) {
                            val inetAddr = addrs.nextElement()
                            val hostAddr = inetAddr.hostAddress
                            if (hostAddr != null && hostAddr.startsWith("192.168.86.")) {
                                Log.d("AutoVpnManager", "Detected Home Subnet on active interface ${iface.name}: $hostAddr")
                                return true
                            }
                        }
                    }
                }
            }
        } catch (ex: Throwable) {
            Log.w("AutoVpnManager", "Error checking network interfaces: ${ex.message}")
        }

        // The interface scan found no home address, or it threw.
        return false
    }

    // Comprehensive active network check that consistently ignores VPN networks
    @JvmStatic fun hasActiveNonVpnNetwork(context: Context, isOnHomeWifi: Boolean?): Boolean {
        // Always false on home Wi-Fi, so callers treat home as "no network to tunnel over".
        // Passing a known isOnHomeWifi value avoids repeating the costly detection; null makes the
        // method detect it here.
        val mgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // The Boolean? parameter shadows the function name, so "this." is needed to call the
        // detection method.
        val targetIsHome = isOnHomeWifi ?: this.isOnHomeWifi(context)
        if (targetIsHome) {
            return false
        }

        // Check active network first
        val activeNet = mgr.activeNetwork
        // The active network gets the same test as the loop below: not VPN, internet-capable, and
        // Wi-Fi, cellular or Ethernet. The active network is tried first, and any other network in
        // allNetworks may still satisfy the test afterwards.
        if (activeNet != null) {
            val caps = mgr.getNetworkCapabilities(activeNet)
            if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                val isInternetCapable = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                if (isInternetCapable && (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                    return true
                }
            }
        }
        
        // Also check all networks
        for (network in mgr.allNetworks) {
            val caps = mgr.getNetworkCapabilities(network) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            
            val isInternetCapable = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            if (isInternetCapable && (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                return true
            }
        }
        
        return false
    }

    /**
     * PendingIntents count as equal when the request code and the intent's action, component and
     * package match. That is why unregisterPendingIntentCallback can rebuild an equal one here to
     * remove the registered one.
     */
    private fun createNetworkPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, AutoVpnReceiver::class.java).apply {
            action = "com.intrepid.vpn.ACTION_NETWORK_CHANGE"
            setPackage(context.packageName)
        }
        // S and later require an explicit mutability flag. Mutable lets the system add network
        // details to the broadcast intent, and FLAG_UPDATE_CURRENT reuses the existing
        // PendingIntent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        return PendingIntent.getBroadcast(context, 4401, intent, flags)
    }

    /**
     * The lock is not reference-counted, so a single release frees it, and the timeout frees it on
     * its own after timeoutMs even if release never runs. Any failure yields null, which
     * releaseWakeLock accepts.
     */
    @JvmStatic fun acquireWakeLock(context: Context, tag: String, timeoutMs: Long): PowerManager.WakeLock? {
        return try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return null
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag).apply {
                setReferenceCounted(false)
                acquire(timeoutMs)
            }
        } catch (_: Throwable) {
            null
        }
    }

    @JvmStatic fun releaseWakeLock(wakeLock: PowerManager.WakeLock?) {
        try {
            // The isHeld check skips locks that already expired through their timeout. Errors from
            // release are swallowed.
            if (wakeLock?.isHeld == true) {
                wakeLock.release()
            }
        } catch (_: Throwable) {}
    }

    /**
     * Reconnects for users with autopilot off who were connected before ("was_vpn_connected").
     * Each gate returns silently: manual disconnect, internal restart, an attempt in progress,
     * autopilot on, VPN already up or connecting, missing user consent, or no usable network.
     */
    @JvmStatic fun scheduleReconnect(context: Context, reason: String, delayMs: Long) {
        val appContext = context.applicationContext ?: context
        if (manualDisconnect || internalRestart || connectInProgress) {
            return
        }
        if (isAutopilotEnabled(appContext)) {
            return
        }
        val prefs = appContext.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
        val wasConnected = prefs.getBoolean("was_vpn_connected", false)
        if (!wasConnected) {
            return
        }
        if (VpnUtils.isVpnActive(appContext) || VpnUtils.isConnecting()) return
        // A non-null prepare intent means the user must still grant VPN consent through UI, which
        // a background reconnect cannot show.
        if (android.net.VpnService.prepare(appContext) != null) return
        if (!hasNonVpnNetwork(appContext)) return

        val now = System.currentTimeMillis()
        // Backoff after repeated failures. For example, with failureCount 3 and the last failure
        // 10 s ago the call is dropped; at 31 s it proceeds.
        if (failureCount >= 3 && now - lastFailureTime < 30_000L) return
        // lastAttemptTime is stamped before the delayed job runs, so a second call within 5 s is
        // dropped even while the first is still waiting.
        if (now - lastAttemptTime < 5_000L) return
        lastAttemptTime = now

        // The reason string doubles as the wake-lock tag. The lock expires after 6 s even if
        // delayMs plus the connect runs longer.
        val wakeLock = acquireWakeLock(appContext, reason, 6_000L)
        scope.launch {
            try {
                // All gates are checked again after the delay, because the user or the network may
                // have changed while waiting.
                delay(delayMs)
                if (!isAutopilotEnabled(appContext) && !manualDisconnect && !internalRestart) {
                    val wasConnectedInner = appContext.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
                        .getBoolean("was_vpn_connected", false)
                    if (wasConnectedInner && !VpnUtils.isVpnActive(appContext) && !VpnUtils.isConnecting()) {
                        if (android.net.VpnService.prepare(appContext) == null && hasNonVpnNetwork(appContext)) {
                            checkVpnConnectionSuspend(appContext)
                        }
                    }
                }
            } catch (_: Throwable) {
            } finally {
                releaseWakeLock(wakeLock)
            }
        }
    }

    /**
     * Marks connectInProgress for the duration, delegates the start to startTunnel and updates the
     * failure counters. A thrown error is counted as a failure and then rethrown to the caller.
     * The finally clears the flag on every path.
     */
    @JvmStatic suspend fun checkVpnConnectionSuspend(context: Context): Boolean {
        val appContext = context.applicationContext ?: context
        connectInProgress = true
        try {
            val success = startTunnel(appContext)

            if (success) {
                failureCount = 0
                lastFailureTime = 0L
            } else {
                failureCount += 1
                lastFailureTime = System.currentTimeMillis()
            }
            return success
        } catch (e: Throwable) {
            failureCount += 1
            lastFailureTime = System.currentTimeMillis()
            throw e
        } finally {
            connectInProgress = false
        }
    }

    /**
     * Loops over evaluation passes until no further work is pending. It returns at once when
     * autopilot is off, or when a manual disconnect stands off home Wi-Fi.
     */
    @JvmStatic suspend fun runEvaluation(context: Context, immediate: Boolean) {
        if (!isAutopilotEnabled(context)) return
        if (manualDisconnect && isOnHomeWifi(context)) {
            Log.i("AutoVpnManager", "runEvaluation: Device is on Home Wi-Fi; clearing manual disconnect flag")
            setManualDisconnect(context, false)
        }
        if (manualDisconnect) return

        // Track auto-connect attempts in this evaluation run to support one-shot retry
        var autoConnectAttempts = 0
        // Every pass after the first waits briefly before re-evaluating
        var firstPass = true

        // Each pass holds stateCheck. Another pass follows only if evaluationPending was set
        // during this one, by the retry below or by evaluate or reEvaluateNow, and autopilot is
        // still on without a manual disconnect.
        while (true) {
            if (!firstPass) {
                delay(500)
            }
            firstPass = false

            // Cleared before taking the mutex, so requests arriving during this pass set it again
            // and trigger one more pass.
            evaluationPending = false

            // Acquire lock using block to ensure release even if an exception is thrown
            stateCheck.lock()
            // Home detection runs on every pass, because it decides whether to disconnect even
            // when the VPN is already up.
            try {
                // Capture Wi-Fi state every run to decide disconnect action even when network is already active.
                val isOnHome = isOnHomeWifi(context)
                if (isOnHome && manualDisconnect) {
                    Log.i("AutoVpnManager", "runEvaluation: Device is on Home Wi-Fi; clearing manual disconnect flag")
                    setManualDisconnect(context, false)
                }

                // Compute auto-connect eligibility only when allowed by flags
                var shouldAutoConnect = false
                // Autopilot and the manual flag are read again here, since they may have changed
                // since the method began or during a previous pass.
                if (isAutopilotEnabled(context) && !manualDisconnect) {
                    val isVpnConnected = VpnUtils.isVpnActive(context)
                    Log.i("AutoVpnManager", "Evaluating network state: onHome=$isOnHome, isVpnConnected=$isVpnConnected, immediate=$immediate")

                    // Auto-disconnect logic when on Home Wi-Fi
                    if (isOnHome) {
                        if (isVpnConnected) {
                            Log.i("AutoVpnManager", "Home network (192.168.86.x) detected. Auto-disconnecting VPN.")
                            // NonCancellable lets the stop finish even if evaluate(immediate)
                            // cancels evaluationJob mid-pass.
                            withContext(NonCancellable) {
                                val success = headlessStopTunnel(context)
                                if (success) {
                                    Log.i("AutoVpnManager", "VPN auto-disconnected successfully")
                                } else {
                                    Log.e("AutoVpnManager", "Failed to auto-disconnect VPN")
                                }
                            }
                        }
                    } else {
                        // Simple network presence check using helper (this also ignores VPN networks)
                        val hasNetwork = hasActiveNonVpnNetwork(context, isOnHome)
                        // Only connect when a network is present and the VPN is not already up
                        if (hasNetwork && !isVpnConnected) {
                            // Set before the throttle check. An immediate pass connects at once,
                            // while a non-immediate pass may wait first and then recompute this
                            // value.
                            shouldAutoConnect = true
                            // Immediate run bypasses the throttle window
                            if (!immediate) {
                                val now = System.currentTimeMillis()
                                val elapsed = now - lastAutoConnectTime
                                // Cooldown example: a last connect 1500 ms ago gives waitMs 2500.
                                // After sleeping, every condition is checked again from scratch.
                                // The mutex stays held during the sleep, so concurrent requests
                                // only set evaluationPending.
                                if (elapsed < 4000L) {
                                    val waitMs = 4000L - elapsed
                                    Log.d("AutoVpnManager", "Cooldown active; waiting ${waitMs}ms before auto-connect attempt")

                                    delay(waitMs)

                                    val sleptOnHome = isOnHomeWifi(context)
                                    shouldAutoConnect = isAutopilotEnabled(context) &&
                                        !manualDisconnect &&
                                        !sleptOnHome &&
                                        !VpnUtils.isVpnActive(context) &&
                                        hasActiveNonVpnNetwork(context, sleptOnHome)
                                }
                            }
                        }
                    }
                }

                // After handling home auto-disconnect, attempt auto-connect when warranted.
                if (shouldAutoConnect) {
                    // Ensure VPN is prepared/authorized before attempting
                    val prepareIntent = android.net.VpnService.prepare(context)
                    // Without prior consent no connect is attempted, and no retry is scheduled
                    // from this branch.
                    if (prepareIntent != null) {
                        Log.w("AutoVpnManager", "VPN permission not prepared; skipping auto-connect.")
                    } else {
                        val prefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
                        // Fast check: ensure we have a cached config before attempting
                        var cachedConfig = prefs.getString("last_used_config", null)

                        // If `vpn_prefs` lacks the config but FlutterSharedPreferences has it, restore it.
                        if (cachedConfig.isNullOrEmpty()) {
                            // The native file lacks the config, so it is copied from the fallback
                            // preferences file. Later background starts reading "last_used_config"
                            // then find it. apply writes asynchronously, while the in-memory value
                            // is used immediately.
                            val flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                            val fallback = flutterPrefs.getString("flutter.last_used_config", null)
                            if (!fallback.isNullOrEmpty()) {
                                // Restore into native prefs so subsequent background starts find it
                                prefs.edit().putString("last_used_config", fallback).apply()
                                cachedConfig = fallback
                                Log.i("AutoVpnManager", "Restored last_used_config from FlutterSharedPreferences fallback")
                            }
                        }

                        if (cachedConfig.isNullOrEmpty()) {
                            Log.w("AutoVpnManager", "No cached WireGuard config found in vpn_prefs or fallback; skipping auto-connect. Configuration must be initialized via app.")
                        } else {
                            // Update auto-connect timestamp
                            lastAutoConnectTime = System.currentTimeMillis()
                            // The timestamp and counter are updated before the attempt, so a
                            // failed or throwing attempt still starts the 4 s cooldown and counts
                            // toward the retry limit.
                            autoConnectAttempts++
                            Log.i("AutoVpnManager", "Cellular / External Wi-Fi network connected. Auto-connecting VPN (attempt $autoConnectAttempts).")

                            // Holds the result written inside the withContext block. It defaults
                            // to false, so an exception from checkVpnConnectionSuspend counts as a
                            // failed attempt.
                            val wasSuccessful = kotlin.jvm.internal.Ref.BooleanRef()

                            // NonCancellable keeps a cancellation of evaluationJob from
                            // interrupting the tunnel start and failure bookkeeping halfway.
                            withContext(NonCancellable) {
                                try {
                                    wasSuccessful.element = checkVpnConnectionSuspend(context)
                                    if (wasSuccessful.element) {
                                        Log.i("AutoVpnManager", "VPN auto-connect SUCCESS")
                                    } else {
                                        Log.e("AutoVpnManager", "VPN auto-connect FAILED")
                                    }
                                } catch (_: Throwable) {
                                    Log.e("AutoVpnManager", "Failed to auto-connect VPN")
                                }
                            }

                            // One-shot retry: if auto-connect failed and we have attempts left, trigger re-evaluation with 500ms delay
                            if (!wasSuccessful.element && autoConnectAttempts < 2 && isAutopilotEnabled(context) && !manualDisconnect) {
                                // The retry is capped per runEvaluation call. If the first attempt
                                // fails, autoConnectAttempts becomes 1 and another pass follows
                                // after 500 ms. If that fails too, the count reaches 2 and no
                                // self-retry follows, though outside requests can still set the
                                // flag.
                                evaluationPending = true
                                // Loop will continue and execute delay at the top without recursion
                            }
                        }
                    }
                }
            } finally {
                // Unlocked before the loop-exit check, so the 500 ms delay of the next pass runs
                // without holding the mutex.
                stateCheck.unlock()
            }

            // Loop continues if pending work is needed
            if (!evaluationPending || !isAutopilotEnabled(context) || manualDisconnect) break
        }
    }

    /**
     * Loads the persisted state once and registers network callbacks if needed.
     */
    fun initialize(context: Context) {
        // The first call loads persisted state and wires the VPN layer. Later calls only
        // re-register the callbacks, which is idempotent.
        val appContext = context.applicationContext ?: context
        val prefs = appContext.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
        val wasConnected = prefs.getBoolean("was_vpn_connected", false)

        if (initialized) {
            // Already initialized earlier; only register callbacks if needed.
            if (isAutopilotEnabled(appContext) || (!manualDisconnect && wasConnected)) {
                registerPendingIntentCallback(appContext)
                registerNetworkCallback(appContext)
            }
            return
        }

        initialized = true
        // Loaded only on the first call. After that, the in-memory value maintained by
        // setManualDisconnect is authoritative.
        manualDisconnect = prefs.getBoolean("is_manual_disconnect", false)
        
        // Hand the application context to the VPN layer
        TunnelService.statusEmitter = VpnStateHandler(appContext, 1)
        
        val isAutopilotEnabled = prefs.getBoolean("is_autopilot_enabled", false)
        Log.i("AutoVpnManager", "AutoVpnManager initialized. isAutoPilotEnabled=$isAutopilotEnabled, isManualDisconnect=$manualDisconnect")
            
        // Restore registrations if Auto-VPN is enabled, a session is active, OR the user
        // was previously connected.
        if (isAutopilotEnabled || app.vpn2.VpnUtils.isVpnActive(appContext) || (!manualDisconnect && wasConnected)) {
            // The in-process callback is also kept when only a session is active. The OS
            // PendingIntent is added only when autopilot or a sustained manual connection needs
            // wakeups.
            registerNetworkCallback(appContext)
            if (isAutopilotEnabled || (!manualDisconnect && wasConnected)) {
                // Register OS PendingIntent as backup only if persistence is needed
                registerPendingIntentCallback(appContext)
            }
            if (isAutopilotEnabled) {
                // Immediate, so startup evaluation does not wait behind any earlier job.
                evaluate(appContext, immediate = true)
            }
        }
    }

    /**
     * Screen on (TunnelService.onScreenOn): screenWakeup rebinds or recovers the tunnel under its
     * own wake lock.
     */
    fun onScreenOn(context: Context) {
        val appContext = context.applicationContext ?: context
        // The wake lock is taken before the coroutine starts, so the device stays awake until
        // screenWakeup receives it.
        val wakeLock = acquireWakeLock(appContext, "IntrepidVPN:ScreenWakeup", 6_000L)
        scope.launch { screenWakeup(appContext, wakeLock) }
    }

    /**
     * Full re-evaluation; the callback is invoked once the scheduled work finishes.
     */
    fun reEvaluateNow(context: Context, callback: () -> Unit) {
        // With autopilot off, this only sustains a previous manual connection. With autopilot on,
        // it runs a full runEvaluation. In every branch the callback is invoked exactly once.
        val appContext = context.applicationContext ?: context
        if (!isAutopilotEnabled(appContext)) {
            val wasConnected = appContext.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE).getBoolean("was_vpn_connected", false)
            // Sustain path: the user was connected, did not disconnect, no internal restart is in
            // progress, the VPN is down and consent exists.
            if (wasConnected && !manualDisconnect && !internalRestart) {
                val isConnected = app.vpn2.VpnUtils.isVpnActive(appContext)
                
                if (!isConnected && android.net.VpnService.prepare(appContext) == null) {
                    // Register network callbacks so if the network is actually down, we can resume later
                    registerNetworkCallback(appContext)
                    registerPendingIntentCallback(appContext)

                    scope.launch {
                        val wakeLock = acquireWakeLock(appContext, "ManualSustain:WakeLock", 6_000L)
                        try {
                            val hasNetwork = hasNonVpnNetwork(appContext)
                            if (hasNetwork && !app.vpn2.VpnUtils.isConnecting() && !internalRestart) {
                                checkVpnConnectionSuspend(appContext)
                            }
                        } catch (_: Throwable) {
                        } finally {
                            releaseWakeLock(wakeLock)
                            // Called in finally, so the caller is notified whether the attempt
                            // succeeded, failed or threw.
                            callback()
                        }
                    }
                    return
                }
            }
            // Nothing to do, so the callback runs synchronously on the caller's thread.
            callback()
            return
        }
        // Home Wi-Fi clears a manual disconnect before the gate below, so arriving home re-enables
        // autopilot.
        if (manualDisconnect && isOnHomeWifi(appContext)) {
            Log.i("AutoVpnManager", "reEvaluateNow: Device is on Home Wi-Fi; clearing manual disconnect flag")
            setManualDisconnect(appContext, false)
        }
        if (manualDisconnect) {
            callback()
            return
        }
        
        // Ensure network callback registered
        // Critical: Add callback to queue BEFORE scheduling work to prevent mid-execution data loss
        registerNetworkCallback(appContext)
        registerPendingIntentCallback(appContext)
        // Queued before the job check. If a job is already running, its finally drain delivers
        // this callback; if a new job launches, that job drains it.
        pendingCallbacks.add(callback)

        synchronized(lock) {
            val currentJob = evaluationJob
            // A new job starts only if none is active and no pass holds the mutex. Otherwise
            // evaluationPending makes a running runEvaluation loop once more.
            if ((currentJob == null || !currentJob.isActive) && !stateCheck.isLocked) {
                evaluationJob = scope.launch {
                    val autoCheckWakeLock = acquireWakeLock(appContext, "AutoCheck:WakeLock", 6_000L)
                    try {
                        Log.d("AutoVpnManager", "Full reEvaluateNow started (immediate)")
                        runEvaluation(appContext, immediate = true)
                    } catch (e: Throwable) {
                        Log.e("AutoVpnManager", "Exception in reEvaluateNow: ${e.message}", e)
                    } finally {
                        // In finally, so queued callbacks fire even when runEvaluation throws or
                        // the job is cancelled.
                        drainPendingCallbacks()
                        releaseWakeLock(autoCheckWakeLock)
                    }
                }
            } else {
                evaluationPending = true
            }
        }
    }

    /**
     * Evaluate current network state and decide on auto-connect or auto-disconnect.
     */
    fun evaluate(context: Context, immediate: Boolean) {
        // Entry for network-change events. immediate preempts running work, while non-immediate
        // work only starts when the manager is idle.
        if (!isAutopilotEnabled(context)) return
        if (manualDisconnect && isOnHomeWifi(context)) {
            Log.i("AutoVpnManager", "evaluate: Device is on Home Wi-Fi; clearing manual disconnect flag")
            setManualDisconnect(context, false)
        }
        if (manualDisconnect) return

        // Surface early config-missing signal: if nothing is cached and we have no active VPN,
        // there is no chance to connect — log and return without scheduling coroutines.
        val prefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
        val cached = prefs.getString("last_used_config", null)
        // The fallback file is consulted only when the native entry is missing. An active VPN lets
        // evaluation proceed without any config, since a disconnect on home Wi-Fi needs none.
        val flutterCached = if (cached.isNullOrEmpty()) {
            val flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            flutterPrefs.getString("flutter.last_used_config", null)
        } else null

        if (cached.isNullOrEmpty() && flutterCached.isNullOrEmpty() && !app.vpn2.VpnUtils.isVpnActive(context)) {
            Log.d("AutoVpnManager", "evaluate: No saved config in vpn_prefs or fallback; skipping auto-connect")
            return
        }

        synchronized(lock) {
            if (immediate) {
                // An immediate request cancels a running job, unless a pass holds the mutex, in
                // which case it only flags more work rather than interrupting it.
                if (!stateCheck.isLocked) {
                    evaluationJob?.cancel()
                    evaluationJob = scope.launch {
                        val wakeLock = acquireWakeLock(context, "ScreenWake:WakeLock", 6_000L)
                        try {
                            screenWakeRecovery(context)
                        } finally {
                            releaseWakeLock(wakeLock)
                        }
                    }
                } else {
                    evaluationPending = true
                }
            } else {
                // Low-priority background work: only run if no active work
                val currentJob = evaluationJob
                // Non-immediate requests never preempt. They launch only when no job is active and
                // no pass is running.
                if ((currentJob == null || !currentJob.isActive) && !stateCheck.isLocked) {
                    evaluationJob = scope.launch {
                        val wakeLock = acquireWakeLock(context, "EvalTransition:WakeLock", 6_000L)
                        try {
                            screenWakeDelay(context)
                        } finally {
                            releaseWakeLock(wakeLock)
                        }
                    }
                } else {
                    evaluationPending = true
                }
            }
        }
    }

    /**
     * Registers the network callback for backing auto-check and fallback states.
     */
    @Synchronized
    fun registerNetworkCallback(context: Context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return

        // Idempotent: avoid registering multiple callbacks
        if (networkCallback != null) return

        // Stored before registering, so a concurrent call, which would block on @Synchronized
        // anyway, and any later call see it as already present.
        val callback = VpnNetworkCallback(cm, context)
        networkCallback = callback

        try {
            // Deterministic filter: only callbacks for non-VPN networks with internet capability
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()

            // The filter limits callbacks to internet-capable, non-VPN networks, so the tunnel's
            // own network does not trigger evaluations.
            cm.registerNetworkCallback(request, callback)
            Log.i("AutoVpnManager", "Registered NetworkCallback for AutoVpnManager with NET_CAPABILITY_NOT_VPN")
        } catch (ex: Throwable) {
            Log.e("AutoVpnManager", "Failed to register network callback: ${ex.message}", ex)
        }
    }

    @Synchronized
    fun registerPendingIntentCallback(context: Context) {
        // Idempotent through pendingIntentRegistered, which is set only after registration
        // succeeds.
        if (pendingIntentRegistered) return
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        try {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            // Delivery is a broadcast to AutoVpnReceiver, so it can wake the app when no
            // in-process callback is alive.
            cm.registerNetworkCallback(request, createNetworkPendingIntent(context))
            pendingIntentRegistered = true
            Log.i("AutoVpnManager", "Registered OS PendingIntent NetworkCallback for background Auto-VPN wakeup")
        } catch (ex: Throwable) {
            Log.w("AutoVpnManager", "Failed to register PendingIntent network callback: ${ex.message}")
        }
    }

    /**
     * Sets and persists the manual disconnect flag. While it is set, Auto-VPN suppresses automatic connects.
     */
    fun setManualDisconnect(context: Context, value: Boolean) {
        // The in-memory flag changes first, so running evaluations see it immediately. The
        // preference write is asynchronous, and its failure is ignored.
        manualDisconnect = value
        val appContext = context.applicationContext ?: context
        try {
            appContext.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("is_manual_disconnect", value).apply()
        } catch (_: Throwable) {}
        // If auto is disabled and disconnect has been requested (true), drop callback
        if (value && !isAutopilotEnabled(appContext)) {
            // Teardown happens only when the user disconnects manually with autopilot off. The
            // network callback survives while the VPN is still active.
            unregisterPendingIntentCallback(appContext)
            // Keep the network callback while the VPN is still active
            if (app.vpn2.VpnUtils.isVpnActive(appContext)) return
            unregisterNetworkCallback(appContext)
        }
    }

    /**
     * Unregister network callback to stop receiving updates while the app is inactive.
     */
    @Synchronized
    fun unregisterNetworkCallback(context: Context) {
        // A null field means nothing is registered, so the call is a no-op.
        val cb = networkCallback ?: return
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        try {
            cm?.unregisterNetworkCallback(cb)
            Log.i("AutoVpnManager", "Unregistered NetworkCallback for AutoVpnManager")
        } catch (ex: Throwable) {
            Log.w("AutoVpnManager", "Error unregistering network callback: ${ex.message}")
        } finally {
            // Cleared even if unregistering threw, so a later registerNetworkCallback creates a
            // fresh callback.
            networkCallback = null
        }
    }

    @Synchronized
    fun unregisterPendingIntentCallback(context: Context) {
        if (!pendingIntentRegistered) return
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        try {
            // createNetworkPendingIntent builds an intent equal to the registered one, so the
            // system recognises it as the same callback.
            cm?.unregisterNetworkCallback(createNetworkPendingIntent(context))
            Log.i("AutoVpnManager", "Unregistered OS PendingIntent NetworkCallback")
        } catch (ex: Throwable) {
            Log.w("AutoVpnManager", "Error unregistering PendingIntent network callback: ${ex.message}")
        } finally {
            // Cleared even on failure, so a later register attempts registration again.
            pendingIntentRegistered = false
        }
    }
}
