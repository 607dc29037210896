package app.vpn3

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.net.wifi.WifiManager
import android.os.Looper
import app.vpn.TunnelService
import app.vpn2.VpnUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress

/**
 * Shared set-up for the Auto-Pilot tests: resets the static state the app keeps between tests in one JVM,
 * builds networks through Robolectric's connectivity shadows and waits on the app's background work.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AutoPilotFixture {
    companion object {
        const val CONFIG = "[Interface]\nPrivateKey = 4tO8mZ5fKhJ8QZoOqXWSlMBI4Iox1nw2sifGyuXXBC0=\nAddress = 10.8.0.2/32\n" +
            "DNS = 10.8.0.1\n\n[Peer]\nPublicKey = wP2ZTHUVS0yrs/nYKvkZLTyAGIxorke4ByTuLTXggyQ=\n" +
            "AllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820"
        const val TUNNEL = "intrepid_tunnel"
    }

    val app: Application = RuntimeEnvironment.getApplication()
    val cm: ConnectivityManager = app.getSystemService(ConnectivityManager::class.java)!!
    val prefs get() = app.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)

    @Before fun resetState() {
        ShadowVpnService.setPrepareResult(null)
        resetStatics()
        clearNetworks()
    }

    /**
     * Lets the app's background work end before the next test: Robolectric drops what is still queued on the
     * main looper at a test's end, which would strand a coroutine waiting there with the tunnel lock held.
     */
    @After fun finishWork() {
        val jobs = listOf(AutoVpnManager.scope, TunnelService.backgroundScope).map { it.coroutineContext[Job]!! }
        pumpUntil(8000) { jobs.all { job -> job.children.all { it.isCompleted } } && !TunnelService.stateMutex.isLocked }
        resetStatics()
    }

    private fun resetStatics() {
        AutoVpnManager.manualDisconnect = false
        AutoVpnManager.failureCount = 0
        AutoVpnManager.lastFailureTime = 0L
        AutoVpnManager.connectInProgress = false
        AutoVpnManager.internalRestart = false
        AutoVpnManager.evaluationPending = false
        AutoVpnManager.evaluationJob = null
        for (name in listOf("initialized", "pendingIntentRegistered")) setPrivate(AutoVpnManager::class.java, name, false)
        for (name in listOf("lastAttemptTime", "lastAutoConnectTime")) setPrivate(AutoVpnManager::class.java, name, 0L)
        setPrivate(AutoVpnManager::class.java, "networkCallback", null)
        setPrivate(VpnUtils::class.java, "alwaysOnInstalled", false)
        // Locks left held by work stranded in another test would block every start here.
        if (TunnelService.stateMutex.isLocked) TunnelService.stateMutex.unlock()
        val stateCheck = AutoVpnManager::class.java.getDeclaredField("stateCheck").apply { isAccessible = true }.get(null) as Mutex
        if (stateCheck.isLocked) stateCheck.unlock()
        TunnelService.statusEmitter = null
        TunnelService.activeBackend = null
        TunnelService.instance = null
        TunnelService.lastTrafficTime = 0L
        TunnelService.connectionState = "no_connection"
        TunnelService.underlyingSet = false
        TunnelService.activeNetwork = null
        TunnelService.underlyingAddresses = emptyList<Any?>()
        N4.c_2.i = null
        N4.c_2.h = java.util.concurrent.CompletableFuture()
    }

    fun setPrivate(owner: Class<*>, name: String, value: Any?) =
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    fun savePrefs(autopilot: Boolean = false, wasConnected: Boolean = false, config: String? = CONFIG) {
        prefs.edit().putBoolean("is_autopilot_enabled", autopilot).putBoolean("was_vpn_connected", wasConnected)
            .putString("last_used_config", config).commit()
    }

    // --- networks -------------------------------------------------------------------------------------------

    fun clearNetworks() {
        shadowOf(cm).clearAllNetworks()
        shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance())
    }

    /**
     * Adds a network with internet. The shadow finds the active network by its type, so an active
     * network's id is its type (0 mobile, 1 Wi-Fi).
     */
    fun addNetwork(
        id: Int, transport: Int, active: Boolean = false, ssid: String? = null,
        address: String? = null, gateway: String? = null, dns: String? = null,
    ): Network {
        val type = if (transport == NetworkCapabilities.TRANSPORT_WIFI) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
        val network = ShadowNetwork.newInstance(id)
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        shadowOf(cm).addNetwork(network, info)
        if (active) shadowOf(cm).setActiveNetworkInfo(info)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (ssid != null) shadowOf(caps).setTransportInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) })
        val lp = LinkProperties()
        if (address != null) lp.addLinkAddress(LinkAddress(address))
        if (gateway != null) lp.addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName(gateway), null))
        if (dns != null) lp.addDnsServer(InetAddress.getByName(dns))
        shadowOf(cm).setLinkProperties(network, lp)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        return network
    }

    fun cellular() = addNetwork(0, NetworkCapabilities.TRANSPORT_CELLULAR, active = true, address = "100.64.1.2/24")

    /** The VPN network the system shows while the tunnel is up. */
    fun vpnNetwork() = addNetwork(7, NetworkCapabilities.TRANSPORT_VPN)

    // --- waiting ----------------------------------------------------------------------------------------------

    /** Runs the main looper (where Dispatchers.Main and the plug-in's handler post) until [done] or timeout. */
    fun pumpUntil(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(5)
        }
    }

    /** Runs a suspend call of the app off the main thread while the main looper is pumped. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun <T> runApp(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        check(pumpUntil(10_000) { result.isCompleted }) { "app call did not finish" }
        return result.getCompleted()
    }

    fun backend(): N4.c_2? = TunnelService.activeBackend as N4.c_2?

    fun tunnelUp() = backend()?.a()?.contains(TUNNEL) == true

    /** Waits for Auto-Pilot's evaluation job, if any, to end. */
    fun awaitEvaluation() = pumpUntil { AutoVpnManager.evaluationJob?.isActive != true }

    /** The tunnel drops as the backend reports it (e.g. its VpnService destroyed). */
    fun dropTunnel() {
        val b = backend()!!
        b.setState(b.d, N4.i_2.DOWN, null)
    }
}
