package app.vpn

import android.content.Context
import android.os.Looper
import app.vpn3.AutoVpnManager
import com.intrepid.vpn.IntrepidTileService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.util.Base64
import java.util.concurrent.CompletableFuture

/** Test support: resets the process-wide state these tests touch and runs the app's suspend jobs off the main thread. */
object BackendTestRig {
    fun key(seed: Int): String = Base64.getEncoder().encodeToString(ByteArray(32) { (it * 7 + seed).toByte() })

    val CONFIG = """
        [Interface]
        PrivateKey = ${key(1)}
        Address = 10.8.0.2/32
        DNS = 1.1.1.1
        [Peer]
        PublicKey = ${key(2)}
        AllowedIPs = 0.0.0.0/0
        Endpoint = 127.0.0.1:51820
    """.trimIndent()

    /** Headless state as after a cold start: no plug-in, no backend, no running tunnel; VPN consent given. */
    fun reset() {
        settle()
        TunnelService.instance = null
        TunnelService.activeBackend = null
        TunnelService.statusEmitter = null
        TunnelService.connectionState = "no_connection"
        TunnelService.lastTrafficTime = 0L
        TunnelService.underlyingSet = false
        TunnelService.activeNetwork = null
        TunnelService.underlyingAddresses = emptyList()
        TunnelService.sharedMap.clear()
        N4.c_2.h = CompletableFuture()
        IntrepidTileService.isOperationInProgress = false
        AutoVpnManager.evaluationJob?.cancel()
        AutoVpnManager.evaluationPending = false
        AutoVpnManager.manualDisconnect = false
        AutoVpnManager.internalRestart = false
        AutoVpnManager.connectInProgress = false
        AutoVpnManager.failureCount = 0
        ShadowVpnService.setPrepareResult(null)
    }

    /**
     * Lets a start or stop still in flight finish (they hop to the main looper while holding the tunnel lock); one
     * whose main-looper step was dropped with an earlier test's looper would hold the lock forever, so it is freed.
     */
    private fun settle() {
        val end = System.currentTimeMillis() + 3000
        while (TunnelService.stateMutex.isLocked && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        if (TunnelService.stateMutex.isLocked) TunnelService.stateMutex.unlock()
    }

    fun saveConfig(ctx: Context, name: String = "intrepid_tunnel") {
        ctx.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_used_config", CONFIG).putString("last_used_tunnel", name).commit()
    }

    fun backend(): N4.c_2? = TunnelService.activeBackend as N4.c_2?

    fun running(): Set<String> = backend()?.a() ?: emptySet()

    /** Pumps the main looper (the app hops to Dispatchers.Main) until [cond] holds, at most 8 s. */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun <T> pumped(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        waitFor("suspend job") { job.isCompleted }
        return runBlocking { job.await() }
    }

    fun start(ctx: Context): Boolean = pumped { startTunnel(ctx) }

    fun stop(ctx: Context): Boolean = pumped { headlessStopTunnel(ctx) }
}
