/*
 * Connects a VPN tunnel from config text and reports the outcome to a Flutter method-channel
 * result. All of the work runs under the service-wide state mutex, so connect steps never
 * interleave with other holders of that lock. It first asks for VPN consent, then looks at the
 * backend's running tunnels. If its own tunnel still looks alive, it reuses it; otherwise it
 * clears stale tunnels, builds the config and brings the tunnel up. Shared state in the
 * TunnelService companion and the status are updated on each path, and exactly one callback is run
 * on the main thread with the result.
 */
package app.vpn

import android.util.Log
import app.vpn.TunnelService.Companion.logTag
import app.vpn.TunnelService.Companion.startService
import app.vpn.TunnelService.Companion.stopService
import android.net.VpnService
import app.backend.AwgBackend
import app.backend.BackendException
import app.backend.TunnelState
import io.flutter.plugin.common.MethodChannel
import app.vpn2.VpnUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun TunnelService.connectTunnel(configText: String, result: MethodChannel.Result) {
    // The label l lets the reuse path return early from inside withLock, which still releases the
    // mutex. The try covers the whole body, so the permission exception below also ends in the
    // generic Throwable handler.
    TunnelService.stateMutex.withLock l@{ try {
    if (!permissionGranted) {
        // prepare returns a consent Intent while the user has not yet allowed this app as the VPN,
        // and null once allowed.
        VpnService.prepare(appContext)?.also {
            permissionGranted = false
            activity?.startActivityForResult(it, TunnelService.VPN_PERMISSION_REQUEST_CODE)
        } ?: run { permissionGranted = true }
        // Only a consent still missing ends the connect; when prepare returns null, the connect
        // goes on.
        if (!permissionGranted) throw Exception("Permissions are not given")
    }
    // Clean up any stale/existing backend tunnel BEFORE building config
    val backend = backendDeferred.await() as AwgBackend
    // Only the tunnel names are checked here; the config of a running tunnel is not compared with
    // configText.
    val running = backend.runningTunnels()
    if (running.contains(this.tunnelName)) {
        // Reuse only if the VPN transport is up or traffic was seen recently
        val idle = System.currentTimeMillis() - TunnelService.lastTrafficTime
        val vpnOk = app.vpn2.VpnUtils.hasVpnTransport(appContext)
        // A lastTrafficTime of 0 means no traffic was seen. Example: last traffic 3000 ms ago
        // gives idle 3000 < 5000, so the tunnel is reused even without a VPN transport; at 6000 ms
        // it counts as stale.
        val trafficFresh = TunnelService.lastTrafficTime > 0 && idle < 5000
        if (vpnOk || trafficFresh) {
            Log.i(logTag, "Tunnel ${this.tunnelName} is already UP, skipping connect")
            // Refreshing the traffic time here keeps the next connect within the 5-second reuse
            // window.
            TunnelService.lastTrafficTime = System.currentTimeMillis()
            TunnelService.connectionState = "connected"
            app.vpn2.VpnUtils.saveConnectionState(appContext, true, false)
            // Ensure currentTunnel reference present for callbacks; try to fetch/create
            try {
                // Read the backend's current tunnel via reflection
                val f = AwgBackend::class.java.getDeclaredField("d")
                f.isAccessible = true
                val existing = f.get(backend)
                if (existing is VpnTunnel) currentTunnel = existing
            } catch (_: Throwable) {}
            // Continue to callback path (skip backend.setState)
            currentTunnel = getOrCreateTunnel(this.tunnelName, restoredTunnelCallback)
            // A config built on an earlier connect is kept; a new one is built only when none is
            // stored.
            if (tunnelConfig == null) {
                // Build a config copy to satisfy callbacks
                tunnelConfig = VpnUtils.buildConfig(appContext, configText)
            }
            // Upd status and mark connected
            setStatus("connected")
            startService(appContext, vpnName)
            startStats()
            // UpCallback, not UpRetryCallback, marks the reuse path to the Flutter side.
            withContext(Dispatchers.Main) { UpCallback(this@connectTunnel, result, null).invokeSuspend(Unit) }
            return@l
        } else {
            // Backend has entry but no VPN transport and traffic idle: stale
            Log.w(logTag, "Cleaning up stale backend tunnel lacking TRANSPORT_VPN before connect")
            app.vpn2.VpnUtils.cleanupBackend(backend)
        }
    } else if (running.isNotEmpty()) {
        Log.w(logTag, "Cleaning up stale backend tunnel $running before connect")
        app.vpn2.VpnUtils.cleanupBackend(backend)
    }

    setStatus("prepare")
    val tunnelConfig = VpnUtils.buildConfig(appContext, configText)
    setStatus("connecting")
    TunnelService.connectionState = "connecting"
    TunnelService.lastTrafficTime = System.currentTimeMillis()

    startService(appContext, vpnName)
    val newTunnel = getOrCreateTunnel(this@connectTunnel.tunnelName, tunnelCallback)
    this@connectTunnel.currentTunnel = newTunnel
    this@connectTunnel.tunnelConfig = tunnelConfig

    // Underlying-network tracking is cleared before setState so no values from an earlier session
    // carry over into the new one.
    TunnelService.underlyingSet = false
    TunnelService.activeNetwork = null
    TunnelService.underlyingAddresses = setOf()
    // A failure here throws BackendException, which skips all the connected-state updates below.
    backend.setState(newTunnel, TunnelState.UP, tunnelConfig)

    TunnelService.lastTrafficTime = System.currentTimeMillis()
    TunnelService.connectionState = "connected"
    VpnUtils.saveConnectionState(appContext, true, false)
    withContext(Dispatchers.IO) {
        TunnelStartCallback(null, this@connectTunnel, configText).invokeSuspend(Unit)
    }

    Log.i(logTag, "Connect - success!")
    setStatus("connected")

    startService(appContext, vpnName)
    startStats()

    withContext(Dispatchers.Main) { UpRetryCallback(this@connectTunnel, result, null).invokeSuspend(Unit) }
    } catch (exC: BackendException) { val codeName = when (exC.code) {
        BackendException.Reason.UNKNOWN_KERNEL_MODULE_NAME -> "UNKNOWN_KERNEL_MODULE_NAME"
        BackendException.Reason.AWG_QUICK_CONFIG_ERROR_CODE -> "AWG_QUICK_CONFIG_ERROR_CODE"
        BackendException.Reason.UAPI_UPDATE_FAILED -> "UAPI_UPDATE_FAILED"
        BackendException.Reason.TUNNEL_MISSING_CONFIG -> "TUNNEL_MISSING_CONFIG"
        BackendException.Reason.VPN_NOT_AUTHORIZED -> "VPN_NOT_AUTHORIZED"
        BackendException.Reason.UNABLE_TO_START_VPN -> "UNABLE_TO_START_VPN"
        BackendException.Reason.TUN_CREATION_ERROR -> "TUN_CREATION_ERROR"
        BackendException.Reason.GO_ACTIVATION_ERROR_CODE -> "GO_ACTIVATION_ERROR_CODE"
        BackendException.Reason.DNS_RESOLUTION_FAILURE -> "DNS_RESOLUTION_FAILURE"
        BackendException.Reason.SERVICE_NOT_RUNNING -> "SERVICE_NOT_RUNNING"
        else -> "null"
    }
        Log.e(logTag, "Connect - BackendException - ERROR - ${codeName}", exC)
        TunnelService.connectionState = "disconnected"
        // Resetting the traffic time to 0 makes the freshness check fail on the next connect, so a
        // failed tunnel is not reused unless the VPN transport is up.
        TunnelService.lastTrafficTime = 0L
        stopService(appContext)
        setStatus("disconnected")
        withContext(Dispatchers.Main) { ErrorReportCallback(this@connectTunnel, result, exC, null).invokeSuspend(Unit) }
    } catch (exCC: Throwable) {
        Log.e(logTag, "Connect - Can't connect to tunnel: $exCC", exCC)
        TunnelService.connectionState = "disconnected"
        TunnelService.lastTrafficTime = 0L
        stopService(appContext)
        setStatus("disconnected")
        withContext(Dispatchers.Main) { ExceptionReportCallback(this@connectTunnel, result, exCC, null).invokeSuspend(Unit) }
    } }
}
