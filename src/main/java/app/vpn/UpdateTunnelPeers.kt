/*
 * Pushes a rebuilt peer configuration into the running tunnel without tearing it down, under the
 * stateMutex that headlessStopTunnel also holds. It returns silently when no tunnel runs, a
 * connect is in progress, the state is disconnecting or disconnected, or no VPN transport exists.
 * The config comes from c, then the service's tunnelConfig, then the argument. Failures are
 * logged, never thrown.
 */
package app.vpn

import android.content.Context
import android.net.Network
import android.util.Log
import app.backend.AwgBackend
import app.backend.Backend
import app.backend.DefaultAwgBackend
import app.config.Config
import app.vpn2.VpnUtils
import kotlinx.coroutines.sync.withLock
import org.amnezia.awg.GoBackend
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Update peers of the active tunnel in-place (no full teardown).
 */
internal suspend fun updateTunnelPeers(
    backend: Backend,
    context: Context,
    config: Config,
    network: Network?,
) {
    TunnelService.stateMutex.withLock {
        try {
            // Any other Backend type throws ClassCastException here, which the catch below logs.
            val running = (backend as DefaultAwgBackend).getRunningTunnelNames()
            if (running.isEmpty()) return@withLock
            if (VpnUtils.isConnecting()) return@withLock
            if (TunnelService.connectionState == "disconnecting" ||
                TunnelService.connectionState == "disconnected"
            ) return@withLock
            if (!VpnUtils.hasVpnTransport(context)) return@withLock

            // The backend's own config wins over the service's and the caller's.
            val baseConfig = try {
                val f = AwgBackend::class.java.getDeclaredField("c").apply { isAccessible = true }
                f.get(backend) as? Config
            } catch (_: Throwable) { null }
                ?: TunnelService.instance?.tunnelConfig
                ?: config

            val h = backend.e
            // When e holds -1, the update ends in the catch without calling GoBackend.
            if (h == -1) throw UnsupportedOperationException()
            backend.d!!
            GoBackend.awgUpdateTunnelPeers(h, baseConfig.buildConfig(backend.config))
            Log.d("NVPN", "Refreshed active tunnel peers (clearSrcOnTx) for network=$network")
        } catch (t: Throwable) {
            Log.w("NVPN", "updateActiveTunnelPeers failed: ${t.message}")
        }
    }
}

class UpdateTunnelPeers(
    private val backend: Backend,
    private val context: Context,
    private val config: Config,
    private val network: Network?,
    continuation: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = updateTunnelPeers(backend, context, config, network)
}
