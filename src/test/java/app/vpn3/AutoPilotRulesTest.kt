package app.vpn3

import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.wifi.WifiManager
import android.os.Looper
import app.backend.TunnelState
import app.vpn.TunnelService
import app.vpn.VpnStateHandler
import app.vpn.startTunnel
import app.vpn2.VpnUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/** The rules the Auto-Pilot and recovery jobs rest on. */
class AutoPilotRulesTest : AutoPilotFixture() {

    private fun home(setup: () -> Unit): Boolean {
        clearNetworks()
        setup()
        return AutoVpnManager.isOnHomeWifi(app)
    }

    @Test fun homeWifiBySsid() {
        // A readable SSID (Android quotes it) decides alone, in any case, before any address.
        assertTrue(home { addNetwork(1, TRANSPORT_WIFI, active = true, ssid = "EUPHORIA", address = "10.0.0.5/24") })
        assertFalse(home { addNetwork(1, TRANSPORT_WIFI, active = true, ssid = "Cafe", address = "192.168.86.20/24") })
        // Without an SSID in the network's capabilities, the Wi-Fi manager's connection gives it.
        assertTrue(home {
            addNetwork(1, TRANSPORT_WIFI, active = true, address = "10.0.0.5/24")
            val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Euphoria") }
            shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        })
        // The SSID of the active Wi-Fi is read before that of another Wi-Fi network.
        assertFalse(home {
            addNetwork(3, TRANSPORT_WIFI, ssid = "Euphoria")
            addNetwork(1, TRANSPORT_WIFI, active = true, ssid = "Cafe")
        })
    }

    @Test fun homeWifiBySubnetGatewayDns() {
        assertTrue(home { addNetwork(1, TRANSPORT_WIFI, active = true, address = "192.168.86.20/24") })
        assertTrue(home { addNetwork(1, TRANSPORT_WIFI, active = true, address = "10.0.0.5/24", gateway = "192.168.86.1") })
        assertTrue(home { addNetwork(1, TRANSPORT_WIFI, active = true, address = "10.0.0.5/24", dns = "192.168.86.1") })
        assertFalse(home { addNetwork(1, TRANSPORT_WIFI, active = true, address = "10.0.0.5/24", gateway = "10.0.0.1", dns = "8.8.8.8") })
        // Only Wi-Fi counts: a home-like address on cellular is not home.
        assertFalse(home { addNetwork(0, TRANSPORT_CELLULAR, active = true, address = "192.168.86.20/24") })
        // A Wi-Fi network with no evidence falls through to the next one; one with a non-home IPv4 ends the check.
        assertTrue(home {
            addNetwork(1, TRANSPORT_WIFI, active = true, address = "fe80::1/64")
            addNetwork(3, TRANSPORT_WIFI, address = "192.168.86.20/24")
        })
        assertFalse(home {
            addNetwork(1, TRANSPORT_WIFI, active = true, address = "10.0.0.5/24")
            addNetwork(3, TRANSPORT_WIFI, address = "192.168.86.20/24")
        })
    }

    @Test fun isVpnActiveGraceWindowAndStates() {
        savePrefs()
        cellular()
        assertTrue(runApp { startTunnel(app) })
        shadowOf(Looper.getMainLooper()).idle()
        val now = System.currentTimeMillis()
        // A running tunnel without the system's VPN transport counts only within 5 s of traffic, or while connecting.
        TunnelService.lastTrafficTime = now - 3000
        assertTrue(VpnUtils.isVpnActive(app))
        assertEquals("connected", TunnelService.connectionState)
        TunnelService.lastTrafficTime = now - 6000
        assertFalse(VpnUtils.isVpnActive(app))
        assertEquals("disconnected", TunnelService.connectionState)
        TunnelService.connectionState = "connecting"
        assertTrue(VpnUtils.isVpnActive(app))
        assertEquals("connecting", TunnelService.connectionState)
        TunnelService.connectionState = "disconnected"
        TunnelService.lastTrafficTime = 0L
        vpnNetwork()
        assertTrue(VpnUtils.isVpnActive(app))
        assertEquals("connected", TunnelService.connectionState)
        // No running tunnel: inactive whatever the system reports.
        dropTunnel()
        shadowOf(Looper.getMainLooper()).idle()
        TunnelService.connectionState = "connected"
        assertFalse(VpnUtils.isVpnActive(app))
        assertEquals("disconnected", TunnelService.connectionState)
        // No backend: an explicit disconnect wins over the transport, else the transport decides.
        TunnelService.activeBackend = null
        assertFalse(VpnUtils.isVpnActive(app))
        TunnelService.connectionState = "no_connection"
        assertTrue(VpnUtils.isVpnActive(app))
        assertEquals("connected", TunnelService.connectionState)
    }

    @Test fun downBackOffAfterThreeFailuresWithin30s() {
        savePrefs(autopilot = true, config = "not a config")
        cellular()
        AutoVpnManager.initialize(app)
        awaitEvaluation()
        // Failed starts are counted: the initial evaluation tried twice, one more makes three.
        assertFalse(runApp { AutoVpnManager.checkVpnConnectionSuspend(app) })
        assertEquals(3, AutoVpnManager.failureCount)
        assertTrue(System.currentTimeMillis() - AutoVpnManager.lastFailureTime < 1000)
        savePrefs(autopilot = true)
        AutoVpnManager.evaluationJob = null
        TunnelService.statusEmitter!!.invoke("DOWN")
        assertNull(AutoVpnManager.evaluationJob)
        assertFalse(pumpUntil(500) { tunnelUp() })
        // 30 s after the last failure the DOWN recovers again.
        AutoVpnManager.lastFailureTime = System.currentTimeMillis() - 31_000
        TunnelService.statusEmitter!!.invoke("DOWN")
        assertTrue(pumpUntil { tunnelUp() })
        awaitEvaluation()
        assertEquals(0, AutoVpnManager.failureCount)

        // The manual reconnect backs off the same way: the tunnel's own DOWN is not followed by a reconnect.
        savePrefs(wasConnected = true)
        AutoVpnManager.failureCount = 3
        AutoVpnManager.lastFailureTime = System.currentTimeMillis() - 10_000
        dropTunnel()
        assertFalse(pumpUntil(700) { tunnelUp() })
        assertEquals("disconnected", TunnelService.connectionState)
        AutoVpnManager.lastFailureTime = System.currentTimeMillis() - 31_000
        TunnelService.statusEmitter!!.invoke("DOWN")
        assertTrue(pumpUntil { tunnelUp() })
    }

    @Test fun staleTunnelEventsAreFiltered() {
        savePrefs(wasConnected = true)
        AutoVpnManager.initialize(app)
        val tunnelEvents = VpnStateHandler(app, 0)
        // DOWN while connecting is dropped: the state stays and nothing reaches the sink.
        TunnelService.connectionState = "connecting"
        TunnelService.lastTrafficTime = 42L
        tunnelEvents.invoke(TunnelState.DOWN)
        assertEquals("connecting", TunnelService.connectionState)
        assertEquals(42L, TunnelService.lastTrafficTime)
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
        // UP while disconnecting or disconnected is dropped.
        AutoVpnManager.manualDisconnect = true
        for (state in listOf("disconnecting", "disconnected")) {
            TunnelService.connectionState = state
            tunnelEvents.invoke(TunnelState.UP)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(state, TunnelService.connectionState)
            assertTrue(AutoVpnManager.manualDisconnect)
        }
        // Otherwise both go through to the sink.
        TunnelService.connectionState = "connecting"
        tunnelEvents.invoke(TunnelState.UP)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("connected", TunnelService.connectionState)
        assertFalse(AutoVpnManager.manualDisconnect)
        tunnelEvents.invoke(TunnelState.DOWN)
        assertEquals("disconnected", TunnelService.connectionState)
        assertEquals(0L, TunnelService.lastTrafficTime)
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle)
    }

    @Test fun manualDisconnectPersistsUntilHomeWifi() {
        savePrefs(autopilot = true)
        cellular()
        AutoVpnManager.setManualDisconnect(app, true)
        // After a restart of the process the flag is read back and Auto-Pilot stays off.
        AutoVpnManager.manualDisconnect = false
        AutoVpnManager.initialize(app)
        assertTrue(AutoVpnManager.manualDisconnect)
        assertNull(AutoVpnManager.evaluationJob)
        // Home Wi-Fi clears it, persisted.
        clearNetworks()
        addNetwork(1, TRANSPORT_WIFI, active = true, ssid = "Euphoria")
        AutoVpnManager.evaluate(app, true)
        assertFalse(AutoVpnManager.manualDisconnect)
        assertFalse(prefs.getBoolean("is_manual_disconnect", true))
        awaitEvaluation()
        assertFalse(tunnelUp())
    }
}
