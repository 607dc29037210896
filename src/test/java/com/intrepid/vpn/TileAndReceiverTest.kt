/*
 * Robolectric tests that start the quick-settings tile service and the Auto-Pilot receiver
 * directly and read the outcome through BackendTestRig, which also resets the backend before and
 * after each test. Tile tests create the service and call onStartListening, then click and wait
 * for IntrepidTileService.isOperationInProgress to clear. Only then do they check the running
 * tunnels and the tile's state and subtitle. The receiver test gives the active network cellular
 * transport with internet, then sends a generic connectivity broadcast and the app's own action.
 * Only the second should reconnect and register a network PendingIntent.
 */
package com.intrepid.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.service.quicksettings.Tile
import app.vpn.BackendTestRig
import app.vpn3.AutoVpnManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The quick-settings tile and the Auto-Pilot network receiver, as Android starts them. */
@RunWith(RobolectricTestRunner::class)
class TileAndReceiverTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches "vpn_prefs" again; the receiver test writes its session flags
     * here before broadcasting.
     */
    private val prefs get() = ctx.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)

    @Before fun setUp() {
        BackendTestRig.reset()
        // Unregisters first so that a registration left by an earlier test can't be counted by the
        // single() check in the receiver test.
        AutoVpnManager.unregisterNetworkCallback(ctx)
        AutoVpnManager.unregisterPendingIntentCallback(ctx)
    }

    @After fun tearDown() {
        // Leaves no callback or PendingIntent registered for the next test, which shares the
        // process.
        AutoVpnManager.unregisterNetworkCallback(ctx)
        AutoVpnManager.unregisterPendingIntentCallback(ctx)
        BackendTestRig.reset()
    }

    /**
     * The first assertions read qsTile right after this call, so the tile's state comes from
     * onStartListening, not from a click.
     */
    private fun tile(): IntrepidTileService =
        Robolectric.buildService(IntrepidTileService::class.java).create().get().also { it.onStartListening() }

    private fun clickAndWait(svc: IntrepidTileService) {
        // The click's work finishes later: waiting for the in-progress flag to drop keeps the
        // assertions from reading a half-done connect or disconnect.
        svc.onClick()
        BackendTestRig.waitFor("tile operation") { !IntrepidTileService.isOperationInProgress }
    }

    @Test fun tileClickConnectsThenDisconnects() {
        BackendTestRig.saveConfig(ctx)
        val svc = tile()
        assertEquals(Tile.STATE_INACTIVE, svc.qsTile.state)
        assertEquals("Disconnected", svc.qsTile.subtitle)

        clickAndWait(svc)
        // With a saved config the first click brings up exactly one tunnel, "intrepid_tunnel"; the
        // second click takes it down again.
        assertEquals(setOf("intrepid_tunnel"), BackendTestRig.running())
        assertEquals(Tile.STATE_ACTIVE, svc.qsTile.state)
        assertEquals("Connected", svc.qsTile.subtitle)

        clickAndWait(svc)
        assertTrue(BackendTestRig.running().isEmpty())
        assertEquals(Tile.STATE_INACTIVE, svc.qsTile.state)
        assertEquals("Disconnected", svc.qsTile.subtitle)
    }

    @Test fun tileClickWithoutSavedConfigReportsFailure() {
        // No saveConfig here, so the click has nothing to start: no tunnel runs and the subtitle
        // reads "Failed to connect".
        val svc = tile()
        clickAndWait(svc)
        assertTrue(BackendTestRig.running().isEmpty())
        assertEquals(Tile.STATE_INACTIVE, svc.qsTile.state)
        assertEquals("Failed to connect", svc.qsTile.subtitle)
    }

    @Test fun networkBroadcastReEvaluatesAndReconnects() {
        // Was connected, not by Auto-Pilot, not disconnected by hand; a cellular network with internet is up.
        BackendTestRig.saveConfig(ctx)
        prefs.edit().putBoolean("was_vpn_connected", true).putBoolean("is_manual_disconnect", false)
            .putBoolean("is_autopilot_enabled", false).commit()
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capabilities go on cm.activeNetwork, the network the receiver's evaluation sees as
        // the current one.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

        AutoVpnReceiver().onReceive(ctx, Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        // Checked at once after the generic broadcast: it starts nothing.
        assertTrue(BackendTestRig.running().isEmpty())

        // An explicit intent with the app's own action and package; the same object is later
        // compared with the one saved in the registered PendingIntent.
        val intent = Intent(ctx, AutoVpnReceiver::class.java).setAction("com.intrepid.vpn.ACTION_NETWORK_CHANGE").setPackage(ctx.packageName)
        AutoVpnReceiver().onReceive(ctx, intent)

        // The reconnect runs after onReceive returns, so the test polls until the tunnel set
        // equals {"intrepid_tunnel"}.
        BackendTestRig.waitFor("reconnect") { BackendTestRig.running() == setOf("intrepid_tunnel") }
        // The receiver's evaluation registered the network PendingIntent that targets it again.
        val registered = shadowOf(shadowOf(cm).networkCallbackPendingIntents.single()).savedIntent
        // filterEquals compares action, data, type, component, package and categories, not extras.
        assertTrue(intent.filterEquals(registered))
    }
}
