/*
 * Runs start and stop with no plug-in attached, through BackendTestRig, which pumps the main
 * looper while each suspend job runs off it. Each test begins and ends with reset's cold-start
 * state, so state a test leaves in TunnelService, AutoVpnManager or the tile service cannot reach
 * the next one.
 */
package app.vpn

import android.content.Context
import android.content.Intent
import app.backend.TunnelState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService

/** Headless start and stop: no plug-in attached, the backend stand-in in place of the device. */
@RunWith(RobolectricTestRunner::class)
class HeadlessTunnelTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = ctx.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)

    @Before fun setUp() = BackendTestRig.reset()
    @After fun tearDown() = BackendTestRig.reset()

    /**
     * The saved name is "home_route" rather than the rig's default, so the name check shows the
     * running tunnel takes the name stored with the config.
     */
    @Test fun startBringsSavedTunnelUp() {
        BackendTestRig.saveConfig(ctx, "home_route")

        assertTrue(BackendTestRig.start(ctx))

        val backend = BackendTestRig.backend()!!
        assertEquals(setOf("home_route"), backend.a())
        assertEquals(TunnelState.UP, backend.getState(backend.d))
        assertNotEquals(-1, backend.e)
        assertEquals("10.8.0.2/32", backend.c.a.a.single().toString())
        assertEquals("connected", TunnelService.connectionState)
        assertTrue(prefs.getBoolean("was_vpn_connected", false))
        assertFalse(prefs.getBoolean("is_manual_disconnect", true))
    }

    /**
     * The backend is captured before the stop, so its state can still be read once the tunnel is
     * down.
     */
    @Test fun stopBringsRunningTunnelDown() {
        BackendTestRig.saveConfig(ctx)
        assertTrue(BackendTestRig.start(ctx))
        val backend = BackendTestRig.backend()!!

        assertTrue(BackendTestRig.stop(ctx))

        assertTrue(backend.a().isEmpty())
        assertEquals(-1, backend.e)
        assertEquals(null, backend.c)
        assertEquals("disconnected", TunnelService.connectionState)
        assertFalse(prefs.getBoolean("was_vpn_connected", true))
        // Stop also removes the recorded connection start time from the WireGuardStats
        // preferences.
        assertFalse(ctx.getSharedPreferences("WireGuardStats", Context.MODE_PRIVATE).contains("connectionStartTime"))
    }

    @Test fun startKeepsLiveTunnelAndRebuildsStaleOne() {
        BackendTestRig.saveConfig(ctx)
        assertTrue(BackendTestRig.start(ctx))
        val backend = BackendTestRig.backend()!!
        // This value tells the two later starts apart: unchanged after a start means the running
        // tunnel was kept, changed means it was torn down and brought up again.
        val first = backend.e

        // Traffic within the last 5 s: the running tunnel is kept as it is.
        assertTrue(BackendTestRig.start(ctx))
        assertEquals(first, backend.e)

        // No VPN transport and no traffic for 6 s: torn down and brought up again.
        TunnelService.lastTrafficTime = System.currentTimeMillis() - 6_000
        assertTrue(BackendTestRig.start(ctx))
        assertNotEquals(first, backend.e)
        assertNotEquals(-1, backend.e)
        assertEquals(setOf("intrepid_tunnel"), backend.a())
        assertEquals("connected", TunnelService.connectionState)
    }

    @Test fun startFailsWithoutSavedConfigOrConsent() {
        assertFalse("no saved config", BackendTestRig.start(ctx))
        assertTrue(BackendTestRig.running().isEmpty())

        BackendTestRig.saveConfig(ctx)
        // A non-null prepare result means VpnService.prepare still returns a consent intent, which
        // is how the missing user consent is simulated here.
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
        assertFalse("no VPN consent", BackendTestRig.start(ctx))
        assertTrue(BackendTestRig.running().isEmpty())
        assertEquals("disconnected", TunnelService.connectionState)
        assertEquals(0L, TunnelService.lastTrafficTime)
    }
}
