package app.vpn

import android.content.Context
import app.vpn2.VpnUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Runs as NonCancellable so a cancelled caller cannot leave the start half done while holding
 * stateMutex, which lets only one start run at a time. Returns true when the tunnel is up or
 * already was, and false if no config is saved or any step throws.
 */
internal suspend fun startTunnel(context: Context): Boolean = withContext(NonCancellable) {
    val appContext = context.applicationContext ?: context
    TunnelService.stateMutex.withLock {
        try {
            val prefs = appContext.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
            val tunnelName = prefs.getString("last_used_tunnel", null) ?: "intrepid_tunnel"
            val configText = prefs.getString("last_used_config", null)
            // An empty saved config counts as missing.
            if (configText.isNullOrEmpty()) {
                android.util.Log.e("NVPN", "startTunnel: No saved config in vpn_prefs")
                return@withLock false
            }

            val config = VpnUtils.buildConfig(appContext, configText)
            val backend = TunnelService.backendFactory.getOrCreateBackend(appContext)
            val service = TunnelService.instance
            val notificationTitle = service?.vpnName ?: "IntrepidVPN"

            // Check the backend's running tunnel names.
            val goBackend = backend as N4.c_2
            val runningTunnels = goBackend.a()
            val backendHasTunnel = runningTunnels.contains(tunnelName)
            // Stays false when this tunnel's name is present, so the existing tunnel is not
            // cleaned up on this path.
            val backendHasOtherTunnels = !backendHasTunnel && runningTunnels.isNotEmpty()
            if (backendHasOtherTunnels) {
                android.util.Log.w("NVPN", "startTunnel: Cleaning up stale backend tunnel $runningTunnels")
                VpnUtils.cleanupBackend(backend)
            }

            if (backendHasTunnel) {
                // For example, traffic seen 3 000 ms ago keeps the existing tunnel even without
                // the VPN transport, while 6 000 ms with no transport leads to cleanup and a full
                // reconnect.
                val hasVpnTransport = VpnUtils.hasVpnTransport(appContext)
                // Treat the tunnel as up if the VPN transport is present or there was
                // activity within the last 5 seconds.
                val skipReconnect = hasVpnTransport ||
                            (TunnelService.lastTrafficTime > 0 &&
                             System.currentTimeMillis() - TunnelService.lastTrafficTime < 5_000)
                if (!skipReconnect) {
                    android.util.Log.w("NVPN", "startTunnel: Cleaning up stale backend tunnel lacking TRANSPORT_VPN")
                    VpnUtils.cleanupBackend(backend)
                    // Fall through to reconnect
                } else {
                    android.util.Log.i("NVPN", "startTunnel: Tunnel $tunnelName is already UP")
                    TunnelService.lastTrafficTime = System.currentTimeMillis()
                    TunnelService.connectionState = "connected"
                    VpnUtils.saveConnectionState(appContext, true, false)
                    val svc = TunnelService.instance
                    if (svc != null) {
                        svc.tunnelName = tunnelName
                        svc.tunnelConfig = config
                        // Populate backendTunnel from the backend's private field
                        try {
                            // If this reflective read fails or the value is not a Tunnel,
                            // backendTunnel keeps its old value and the state is still reported as
                            // connected.
                            val tf = N4.c_2::class.java.getDeclaredField("d")
                            tf.isAccessible = true
                            val t = tf.get(backend) as? Tunnel
                            if (t != null) svc.currentTunnel = t
                        } catch (_: Throwable) {}
                        svc.getOrCreateTunnel(tunnelName) { svc.setStatus("connected") }
                        withContext(Dispatchers.Main) { svc.registerStateListener() }
                    }
                    try {
                        VpnUtils.startForegroundService(appContext, notificationTitle)
                    } catch (_: Throwable) {}
                    withContext(Dispatchers.Main) { }
                    return@withLock true
                }
            }

            service?.setStatus("prepare")
            service?.setStatus("connecting")
            TunnelService.connectionState = "connecting"
            // Set lastTrafficTime before bringing the tunnel up.
            TunnelService.lastTrafficTime = System.currentTimeMillis()

            // Pre-start the foreground service before bringing the tunnel up.
            try {
                VpnUtils.startForegroundService(appContext, notificationTitle)
            } catch (e: Throwable) {
                android.util.Log.w("NVPN", "Failed to pre-start foreground service in startTunnel: ${e.message}")
            }

            // Set tunnelConfig on the singleton before calling getOrCreateTunnel.
            val svc = service?.apply {
                this.tunnelName = tunnelName
                this.tunnelConfig = config
            }

            // Fresh connect (or reconnect after failure) — create tunnel and set UP
            val tun = svc?.getOrCreateTunnel(tunnelName) { } ?: Tunnel(tunnelName, VpnStateHandler(appContext, 0))

            // Reset stale restart, network and address state from the previous tunnel.
            TunnelService.underlyingSet = false
            TunnelService.activeNetwork = null
            TunnelService.underlyingAddresses = emptyList()
            // If this throws, the catch below resets the state to disconnected and stops the
            // foreground service.
            goBackend.setState(tun, N4.i_2.UP, config)
            // Refreshed after UP so the five-second window counts from when the tunnel came up.
            TunnelService.lastTrafficTime = System.currentTimeMillis()
            TunnelService.connectionState = "connected"

            // Persist connected state.
            VpnUtils.saveConnectionState(appContext, true, false)
            android.util.Log.i("NVPN", "startTunnel: backend.setState UP successful");

            // Initialize connection start time; don't reset it if already set.
            val wgPrefs = appContext.getSharedPreferences("WireGuardStats", Context.MODE_PRIVATE)
            // Zero marks the start time as unset, so a reconnect keeps the first connection's
            // start time.
            if (wgPrefs.getLong("connectionStartTime", 0L) == 0L) {
                wgPrefs.edit().putLong("connectionStartTime", TunnelService.lastTrafficTime).apply()
            }

            // Refresh the already-running foreground service.
            try {
                VpnUtils.startForegroundService(appContext, notificationTitle)
            } catch (e: Throwable) {
                android.util.Log.w("NVPN", "Failed to refresh foreground service in startTunnel: ${e.message}")
            }

            // The instance is read again because it may have changed while the foreground service
            // started and the tunnel came up.
            val svcAfter = TunnelService.instance ?: service
            if (svcAfter != null) {
                svcAfter.tunnelName = tunnelName
                svcAfter.tunnelConfig = config
                svcAfter.currentTunnel = tun

                // Ensure our state listener is registered.
                svcAfter.getOrCreateTunnel(tunnelName) { }

                // Trigger listener registration now.
                withContext(Dispatchers.Main) { svcAfter.registerStateListener() }
            }
            withContext(Dispatchers.Main) { }
            true
        } catch (e: Throwable) {
            android.util.Log.e("NVPN", "startTunnel error: ${e.message}", e)
            // A zero lastTrafficTime makes the five-second recent-activity check fail, so a later
            // call will not treat this failed tunnel as still up.
            TunnelService.lastTrafficTime = 0
            TunnelService.instance?.setStatus("disconnected")
            TunnelService.connectionState = "disconnected"
            VpnUtils.stopForegroundService(appContext)
            withContext(Dispatchers.Main) { }
            return@withLock false
        }
    }
}

class StartTunnelCoroutine(private val context: Context, continuation: Continuation<*>?) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope) = startTunnel(context)
}
