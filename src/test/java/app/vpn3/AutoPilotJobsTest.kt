/*
 * Runs each Auto-Pilot and recovery scenario end to end from AutoVpnManager.initialize, with the
 * saved preferences and fake networks set up through AutoPilotFixture deciding what the manager
 * does. Each test then acts like the user, the system or the tunnel, by calling the app's entry
 * points, by using dropTunnel or by invoking the status emitter. It then pumps the main looper
 * until the tunnel, connectionState, preferences or registered callbacks show the outcome. The
 * fixture resets the shared statics before each test and waits for background jobs after it.
 */
package app.vpn3

import android.net.NetworkCapabilities
import app.vpn.TunnelService
import app.vpn.startTunnel
import app.vpn2.VpnUtils
import org.amnezia.awg.backend.AbstractBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** One test per Auto-Pilot / recovery job, through AutoVpnManager.initialize as the app's start calls it. */
class AutoPilotJobsTest : AutoPilotFixture() {

    @Test fun autoPilotConnectsOnCellular() {
        savePrefs(autopilot = true)
        cellular()
        // With Auto-Pilot on and only cellular present, there is no home Wi-Fi, so the evaluation
        // that initialize starts brings the tunnel up.
        AutoVpnManager.initialize(app)
        // A re-evaluation asked for while that evaluation runs (the network receiver's) is answered when it ends.
        val answered = java.util.concurrent.atomic.AtomicBoolean()
        AutoVpnManager.reEvaluateNow(app) { answered.set(true) }
        assertTrue(pumpUntil { tunnelUp() })
        awaitEvaluation()
        assertTrue(answered.get())
        assertTrue(VpnUtils.isVpnActive(app))
        assertEquals("connected", TunnelService.connectionState)
        // A connect made by Auto-Pilot also records was_vpn_connected, the flag that the
        // manual-recovery tests set by hand through savePrefs.
        assertTrue(prefs.getBoolean("was_vpn_connected", false))
    }

    @Test fun autoPilotDisconnectsOnHomeWifi() {
        savePrefs(autopilot = true)
        cellular()
        AutoVpnManager.initialize(app)
        assertTrue(pumpUntil { tunnelUp() })
        awaitEvaluation()
        // The phone joins the home Wi-Fi.
        clearNetworks()
        // clearNetworks dropped cellular; a VPN network is added back, as the system shows while
        // the tunnel runs, beside the Wi-Fi whose SSID isOnHomeWifi accepts.
        vpnNetwork()
        addNetwork(1, NetworkCapabilities.TRANSPORT_WIFI, active = true, ssid = "Euphoria", address = "10.1.1.5/24")
        AutoVpnManager.evaluate(app, true)
        assertTrue(pumpUntil { !tunnelUp() && TunnelService.connectionState == "disconnected" })
        awaitEvaluation()
        // The disconnect for home Wi-Fi also clears was_vpn_connected.
        assertFalse(prefs.getBoolean("was_vpn_connected", true))
        assertEquals(-1, backend()!!.e)
    }

    @Test fun manualReconnectAfterDown() {
        // Auto-Pilot stays off, so was_vpn_connected alone puts this test on the manual-recovery
        // path.
        savePrefs(wasConnected = true)
        cellular()
        AutoVpnManager.initialize(app)
        // The check must connect first, so that what follows tests recovery and not the first
        // start.
        assertTrue(runApp { AutoVpnManager.checkVpnConnectionSuspend(app) })
        // Drains the work that the connect queued on the main looper before the tunnel is dropped.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        dropTunnel()
        assertFalse(tunnelUp())
        // The DOWN reaches the sink, which schedules the reconnect (300 ms) and the tunnel comes back.
        assertTrue(pumpUntil { tunnelUp() })
        assertTrue(VpnUtils.isVpnActive(app))
    }

    @Test fun downWithAutoPilotReEvaluatesAndReconnects() {
        savePrefs(autopilot = true)
        cellular()
        AutoVpnManager.initialize(app)
        assertTrue(pumpUntil { tunnelUp() })
        awaitEvaluation()
        dropTunnel()
        assertFalse(tunnelUp())
        // evaluationJob must be non-null here, because a null job gives null for isActive, which
        // never equals false.
        assertTrue(pumpUntil { tunnelUp() && AutoVpnManager.evaluationJob?.isActive == false })
    }

    @Test fun upClearsBackOffAndManualFlagAndRegistersCallbacks() {
        // Written before initialize, which reads it back into manualDisconnect, as the next
        // assertion shows.
        prefs.edit().putBoolean("is_manual_disconnect", true).commit()
        savePrefs(wasConnected = true)
        cellular()
        AutoVpnManager.initialize(app)
        assertTrue(AutoVpnManager.manualDisconnect)
        // While the manual flag is set, initialize registers no network callback.
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        AutoVpnManager.failureCount = 3
        // A fresh failure inside the back-off window, so the assertions below show that the UP
        // resets the back-off instead of waiting for it to expire.
        AutoVpnManager.lastFailureTime = System.currentTimeMillis()
        // The user starts the tunnel; its UP goes through VpnStateHandler(ctx, 0) to the sink.
        assertTrue(runApp { startTunnel(app) })
        assertTrue(pumpUntil { !AutoVpnManager.manualDisconnect })
        assertEquals(0, AutoVpnManager.failureCount)
        assertEquals(0L, AutoVpnManager.lastFailureTime)
        assertFalse(prefs.getBoolean("is_manual_disconnect", true))
        // After the UP there is exactly one plain callback and exactly one PendingIntent callback.
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
        assertEquals(1, shadowOf(cm).networkCallbackPendingIntents.size)
    }

    @Test fun alwaysOnCallbackRestartsTheTunnel() {
        savePrefs(wasConnected = true)
        cellular()
        AutoVpnManager.initialize(app)
        TunnelService.backendFactory.getOrCreateBackend(app)
        // The system starts the backend's VpnService for Always-on VPN, without the app's intent.
        Robolectric.buildService(AbstractBackend.VpnService::class.java).create().get().onStartCommand(null, 0, 1)
        assertTrue(pumpUntil { tunnelUp() })
        assertTrue(VpnUtils.isVpnActive(app))
    }

    @Test fun manualDownSuppressesRecovery() {
        savePrefs(wasConnected = true)
        cellular()
        AutoVpnManager.initialize(app)
        assertTrue(runApp { AutoVpnManager.checkVpnConnectionSuspend(app) })
        // A non-zero count, so the test can see MANUAL_DOWN reset it to 0.
        AutoVpnManager.failureCount = 2
        // The notification's Disconnect.
        TunnelService.statusEmitter!!.invoke("MANUAL_DOWN")
        assertTrue(AutoVpnManager.manualDisconnect)
        assertEquals(0, AutoVpnManager.failureCount)
        assertTrue(prefs.getBoolean("is_manual_disconnect", false))
        // The backend's own DOWN arrives after the manual flag is set, in the same order as after
        // a disconnect by the user.
        dropTunnel()
        assertTrue(pumpUntil { TunnelService.connectionState == "disconnected" })
        // The DOWN that follows is ignored and drops the callbacks: nothing reconnects.
        assertFalse(pumpUntil(500) { tunnelUp() })
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        assertTrue(shadowOf(cm).networkCallbackPendingIntents.isEmpty())
    }
}
