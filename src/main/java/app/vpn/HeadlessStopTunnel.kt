/*
 * Stops the VPN tunnel in one of two ways. If a TunnelService instance is live, it hands the
 * request to that instance and waits for its callback result. Otherwise it tears down the
 * AwgBackend directly under TunnelService.stateMutex: by reflection it picks a tunnel, sets it
 * DOWN, passes e to GoBackend.awgTurnOff, then nulls d and c. On that direct path the shared
 * TunnelService fields end at "disconnected" and traffic rates are reset on the main thread
 * whether or not a step throws. The returned Boolean only tells whether the whole direct teardown
 * ran without throwing.
 */
package app.vpn

import android.content.Context
import android.util.Log
import app.vpn2.VpnUtils
import app.backend.AwgBackend
import app.backend.Tunnel
import app.backend.TunnelState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.amnezia.awg.GoBackend
import kotlinx.coroutines.CoroutineScope

/**
 * Stop the tunnel. When a service instance is alive, the disconnect is
 * delegated to it; otherwise the backend is brought down directly.
 */
internal suspend fun headlessStopTunnel(appContext: Context): Boolean {
    val context = appContext.applicationContext ?: appContext

    // ── If the service is alive, delegate the disconnect to it ──
    val svc = TunnelService.instance
    if (svc != null) {
        val stopped = CompletableDeferred<Boolean>()
        svc.disconnectCoroutine { result -> stopped.complete(result) }
        // Suspends until the service calls back; its result becomes this function's result and the
        // direct teardown below never runs.
        return stopped.await()
    }

    // ── Fallback: service is null, kill Backend directly ──
    return TunnelService.stateMutex.withLock {
        try {
            TunnelService.connectionState = "disconnecting"
            TunnelService.lastTrafficTime = 0L
            // The not-connected state is saved before any backend call, so it is recorded even if
            // teardown later fails.
            VpnUtils.saveConnectionState(context, false, null)

            val backend = TunnelService.backendFactory.getOrCreateBackend(context) as AwgBackend
            val running = backend.getRunningTunnelNames()
            Log.i("NVPN", "Headless stopTunnel requested. Running tunnels: $running")

            // Tunnel choice order: the Tunnel read from d, else the first running name, else saved
            // last_used_tunnel, else "intrepid_tunnel"; e.g. running = [a, b] with d null stops a.
            var tunnelToStop = try {
                val currentField = AwgBackend::class.java.getDeclaredField("d").apply { isAccessible = true }
                currentField.get(backend) as? Tunnel
            } catch (t: Throwable) {
                Log.w("NVPN", "Could not access currentTunnel via reflection: ${t.message}")
                null
            }
            val prefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
            val lastUsed = prefs.getString("last_used_tunnel", null) ?: "intrepid_tunnel"
            if (tunnelToStop == null) {
                tunnelToStop = if (running.isNotEmpty()) WgTunnel(running.first(), null) else WgTunnel(lastUsed, null)
            }
            try {
                val currentField = AwgBackend::class.java.getDeclaredField("d").apply { isAccessible = true }
                // Writes the chosen tunnel into d only when d is empty, so an existing value is
                // never replaced.
                if (currentField.get(backend) == null) currentField.set(backend, tunnelToStop)
            } catch (_: Throwable) {}

            // Detach callbacks and bring the tunnel down.
            try {
                (tunnelToStop as? WgTunnel)?.callback = null
                // Callbacks on both the chosen tunnel and the service's current tunnel are cleared
                // before the DOWN transition.
                TunnelService.instance?.currentTunnel?.callback = null
                backend.setState(tunnelToStop, TunnelState.DOWN, null)
            } catch (t: Throwable) {
                // Only logged; the steps below still run.
                Log.w("NVPN", "backend.setState DOWN failed: ${t.message}")
            }

            // Turn off the native tunnel handle
            try {
                val handleField = AwgBackend::class.java.getDeclaredField("e").apply { isAccessible = true }
                val handle = handleField.getInt(backend)
                // -1 means nothing to turn off; writing -1 back afterwards makes a repeated stop
                // skip awgTurnOff.
                if (handle != -1) {
                    GoBackend.awgTurnOff(handle)
                    handleField.setInt(backend, -1)
                }
            } catch (_: Throwable) {}

            // Clear the backend's current tunnel and config
            try {
                val currentField = AwgBackend::class.java.getDeclaredField("d").apply { isAccessible = true }
                currentField.set(backend, null)
                val configField = AwgBackend::class.java.getDeclaredField("c").apply { isAccessible = true }
                configField.set(backend, null)
            } catch (_: Throwable) {}

            VpnUtils.stopForegroundService(context)
            // Clears every key in WireGuardStats.
            context.getSharedPreferences("WireGuardStats", Context.MODE_PRIVATE)
                .edit().clear().apply()

            TunnelService.underlyingSet = false
            TunnelService.activeNetwork = null
            TunnelService.underlyingAddresses = emptySet()
            TunnelService.connectionState = "disconnected"

            withContext(Dispatchers.Main) { stopTunnelCleanup() }
            true
        } catch (t: Throwable) {
            // Any throw above still leaves shared state marked disconnected and rates reset, but
            // reports false.
            Log.e("NVPN", "Headless stopTunnel error: ${t.message}", t)
            TunnelService.underlyingSet = false
            TunnelService.activeNetwork = null
            TunnelService.underlyingAddresses = emptySet()
            TunnelService.connectionState = "disconnected"
            withContext(Dispatchers.Main) { stopTunnelCleanup() }
            false
        }
    }
}

/**
 * Run on the main thread once a tunnel is stopped: the traffic rates go back to zero.
 */
private fun stopTunnelCleanup() = TunnelService.resetTrafficRates(TunnelService.instance)

/**
 * Wraps the stop as a suspend function value; the scope argument is ignored.
 */
class HeadlessStopTunnel(private val context: Context) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope) = headlessStopTunnel(context)
}
