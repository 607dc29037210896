/*
 * Drives VpnForegroundService under Robolectric the way Android would, calling onStartCommand,
 * onTaskRemoved and broadcasts directly, then checks the foreground notification and stop state
 * through shadows. Where possible, START and STOP intents are taken from what BackendTestRig's
 * start and stop actually queue, so the service sees the real extras. Tests share the "vpn_prefs"
 * preferences and static state on TunnelService, AutoVpnManager and EmojiTraceUtils. setUp and
 * tearDown reset that state so no test sees another's values.
 */
package ralrolix.group.wireguard_flutter

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import app.util.EmojiTraceUtils
import app.vpn.BackendTestRig
import app.vpn.TunnelService
import app.vpn.VpnStateHandler
import app.vpn3.AutoVpnManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** VpnForegroundService as Android starts it: START, STOP, the notification's Disconnect, sticky restart, texts. */
@RunWith(RobolectricTestRunner::class)
class ForegroundServiceTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = ctx.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)

    @Before fun setUp() {
        // Clears any tunnel or backend state another test class left behind before this test
        // starts.
        BackendTestRig.reset()
        // The installed build is cached per process; start each test from an empty cache and build 1022.
        VpnForegroundService::class.java.getDeclaredField("cachedVersionCode").apply { isAccessible = true }.setInt(null, 0)
        // Installed build 1022 has build part 22 (1022 % 1000), which the update-notice test
        // compares against.
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).longVersionCode = 1022L
        // These texts appear verbatim in the notification's text and big text checked below.
        EmojiTraceUtils.downloadText = "1.2 MB"
        EmojiTraceUtils.uploadText = "300 KB"
    }

    @After fun tearDown() {
        BackendTestRig.reset()
        // Puts back "0 B" so later tests don't see this class's traffic texts.
        EmojiTraceUtils.downloadText = "0 B"
        EmojiTraceUtils.uploadText = "0 B"
    }

    /** The START intent that the headless start sends once the tunnel is up. */
    private fun startIntentFromTunnelStart(): Intent {
        BackendTestRig.saveConfig(ctx)
        // start must report true, or the test fails here rather than with a missing intent later.
        assertTrue(BackendTestRig.start(ctx))
        val app = shadowOf(ctx as android.app.Application)
        // Drains the whole started-service queue and keeps the last START aimed at the foreground
        // service, so other started services are skipped.
        var intent: Intent? = app.nextStartedService
        var start: Intent? = null
        while (intent != null) {
            if (intent.component?.className == VpnForegroundService::class.java.name && intent.action == "START") start = intent
            intent = app.nextStartedService
        }
        // Throws if the tunnel start never queued a START for the service.
        return start!!
    }

    /**
     * Only created; each test sends its own onStartCommand with the startId it needs.
     */
    private fun service() = Robolectric.buildService(VpnForegroundService::class.java).create().get()

    private fun startedService(): VpnForegroundService {
        val intent = startIntentFromTunnelStart()
        val svc = service()
        assertEquals(Service.START_STICKY, svc.onStartCommand(intent, 0, 1))
        return svc
    }

    /** A second START within 3 s of the first refresh leaves a throttled refresh queued. */
    private fun queueThrottledRefresh(svc: VpnForegroundService) {
        TunnelService.lastTrafficTime = System.currentTimeMillis() // traffic seen just now: the tunnel counts as up
        // Lets the first refresh run, so the START below lands inside the 3 s throttle window.
        shadowOf(Looper.getMainLooper()).idle()
        svc.onStartCommand(Intent(ctx, VpnForegroundService::class.java).setAction("START"), 0, 2)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null when the extra is absent.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    @Test fun startPromotesWithRouteTrafficAndDisconnectAction() {
        prefs.edit().putString("last_route_name", "Tokyo").commit()
        val svc = startedService()

        val n = shadowOf(svc).lastForegroundNotification!!
        assertFalse(shadowOf(svc).isStoppedBySelf)
        assertEquals("Tokyo", n.text(Notification.EXTRA_TITLE))
        assertEquals("↓ 1.2 MB  ↑ 300 KB", n.text(Notification.EXTRA_TEXT))
        assertEquals("↓ Download: 1.2 MB   •   ↑ Upload: 300 KB", n.text(Notification.EXTRA_BIG_TEXT))
        assertEquals("Protected", n.text(Notification.EXTRA_SUB_TEXT))
        // The ongoing flag keeps the notification from being swiped away.
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Disconnect", n.actions.single().title.toString())
    }

    @Test fun startWithoutTunnelStopsItself() {
        val svc = service()
        // setUp reset the rig, so no tunnel is running; the service declines to stick and leaves
        // the foreground.
        assertEquals(Service.START_NOT_STICKY, svc.onStartCommand(Intent(ctx, VpnForegroundService::class.java).setAction("START"), 0, 1))
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertTrue(shadowOf(svc).isForegroundStopped)
    }

    @Test fun stopRemovesForegroundAndStops() {
        // Built through a controller so destroy can be called later, as Android would.
        val controller = Robolectric.buildService(VpnForegroundService::class.java, startIntentFromTunnelStart()).create().startCommand(0, 1)
        val svc = controller.get()
        // Leaves a refresh pending that must not bring the notification back after STOP.
        queueThrottledRefresh(svc)
        // The STOP intent that the headless stop sends.
        assertTrue(BackendTestRig.stop(ctx))
        val app = shadowOf(ctx as android.app.Application)
        var stop: Intent? = app.nextStartedService
        // Skips other queued intents until the STOP; a missing STOP fails at the !! below.
        while (stop != null && stop.action != "STOP") stop = app.nextStartedService

        assertEquals(Service.START_NOT_STICKY, svc.onStartCommand(stop!!, 0, 3))
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertTrue(shadowOf(svc).isForegroundStopped)
        assertTrue(shadowOf(svc).notificationShouldRemoved)
        // Five seconds outlasts the 3 s throttle, so the queued refresh has fired by now and must
        // not have promoted the service again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(shadowOf(svc).isForegroundStopped)
        controller.destroy() // as Android does once the service has stopped itself
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Notification 101 is expected gone only after destroy.
        assertNull(shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(101))
    }

    @Test fun disconnectFromNotificationIsManualAndTakesTunnelDown() {
        val svc = startedService()
        queueThrottledRefresh(svc)
        val action = shadowOf(svc).lastForegroundNotification!!.actions.single()
        // The intent stored in the Disconnect action's PendingIntent.
        val intent = shadowOf(action.actionIntent).savedIntent
        assertEquals("ACTION_DISCONNECT", intent.action)
        TunnelService.statusEmitter = VpnStateHandler(ctx, 1) // the sink AutoVpnManager.initialize installs
        // A nonzero count, so its reset to 0 is observable.
        AutoVpnManager.failureCount = 2

        assertEquals(Service.START_NOT_STICKY, svc.onStartCommand(intent, 0, 3))

        assertTrue(prefs.getBoolean("is_manual_disconnect", false))
        assertFalse(prefs.getBoolean("was_vpn_connected", true))
        assertTrue(shadowOf(svc).isForegroundStopped)
        assertTrue("MANUAL_DOWN reached Auto-Pilot", AutoVpnManager.manualDisconnect)
        assertEquals(0, AutoVpnManager.failureCount)
        // Polls until the rig shows no running tunnel and the state reads disconnected, instead of
        // assuming an immediate result.
        BackendTestRig.waitFor("tunnel down") { BackendTestRig.running().isEmpty() && TunnelService.connectionState == "disconnected" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(shadowOf(svc).isForegroundStopped)
        assertNull(shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(101))
    }

    @Test fun stickyRestartResumesWhenTunnelWasUp() {
        BackendTestRig.saveConfig(ctx)
        prefs.edit().putBoolean("was_vpn_connected", true).putBoolean("is_manual_disconnect", false).commit()
        val svc = service()

        // A null intent is what Android passes when it restarts a sticky service.
        assertEquals(Service.START_STICKY, svc.onStartCommand(null, 0, 1))
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        assertFalse(shadowOf(svc).isStoppedBySelf)
    }

    @Test fun stickyRestartStopsWithoutConfigOrWhenManualOrNeverUp() {
        // Three cases: config removed though it was connected; manual disconnect even with
        // Auto-Pilot on; never connected with Auto-Pilot off.
        val cases = listOf<(android.content.SharedPreferences.Editor) -> Unit>(
            { it.remove("last_used_config").putBoolean("was_vpn_connected", true) },
            { it.putBoolean("is_manual_disconnect", true).putBoolean("is_autopilot_enabled", true) },
            { it.putBoolean("was_vpn_connected", false).putBoolean("is_autopilot_enabled", false) },
        )
        for ((i, edit) in cases.withIndex()) {
            // Clears prefs, sets the resumable base state (config saved, was connected), then lets
            // the case's edit override it.
            prefs.edit().clear().putString("last_used_config", BackendTestRig.CONFIG).putBoolean("was_vpn_connected", true).also(edit).commit()
            val svc = service()
            assertEquals("case $i", Service.START_NOT_STICKY, svc.onStartCommand(null, 0, 1))
            assertTrue("case $i", shadowOf(svc).isStoppedBySelf)
        }
    }

    @Test fun screenOnRefreshesNotificationAndScreenOffDropsPendingRefresh() {
        prefs.edit().putString("last_route_name", "Tokyo").commit()
        val svc = startedService()
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        fun shownTitle() = nm.getNotification(101).text(Notification.EXTRA_TITLE)
        fun screen(vararg actions: String) {
            TunnelService.lastTrafficTime = System.currentTimeMillis() // traffic seen just now: the tunnel counts as up
            for (action in actions) ctx.sendBroadcast(Intent(action))
            // Four seconds exceeds the 3 s throttle, so any pending refresh has run before the
            // title is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        }
        // Flushes the refresh queued at start, so later titles change only because of the
        // broadcasts.
        screen() // the refresh START queued

        prefs.edit().putString("last_route_name", "Osaka").commit()
        screen(Intent.ACTION_SCREEN_ON)
        assertEquals("Osaka", shownTitle())

        prefs.edit().putString("last_route_name", "Kyoto").commit()
        // Screen off right after screen on drops the pending refresh, so the title stays Osaka.
        screen(Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF)
        assertEquals("Osaka", shownTitle())
        // Unlocking triggers a refresh that picks up the newer name.
        screen(Intent.ACTION_USER_PRESENT)
        assertEquals("Kyoto", shownTitle())
        assertFalse(shadowOf(svc).isStoppedBySelf)
    }

    @Test fun taskRemovedWithAutoPilotReconnects() {
        BackendTestRig.saveConfig(ctx)
        prefs.edit().putBoolean("is_autopilot_enabled", true).putBoolean("is_manual_disconnect", false).commit()
        val svc = service()

        svc.onTaskRemoved(null)

        // Polls until exactly the tunnel named "intrepid_tunnel" is running.
        BackendTestRig.waitFor("reconnect") { BackendTestRig.running() == setOf("intrepid_tunnel") }
        assertFalse(shadowOf(svc).isStoppedBySelf)
    }

    @Test fun routeNameFallsBackFromSavedNameToFullTunnelConfig() {
        val svc = service()
        fun title() = svc.buildNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString()
        val full = "[Peer]\n  AllowedIPs = 0.0.0.0/0, ::/0"
        val split = "[Peer]\nAllowedIPs = 10.0.0.0/8\n# 0.0.0.0/0 is not routed"

        prefs.edit().putString("last_route_name", "Tokyo").putString("last_used_config", full).commit()
        assertEquals("Tokyo", title())
        prefs.edit().putString("last_route_name", "").commit()
        // An empty saved name is treated as missing, so the full-tunnel config yields "VPS
        // London".
        assertEquals("VPS London", title())
        prefs.edit().remove("last_route_name").putString("last_used_config", split).commit()
        assertEquals("Device Internet", title())
        // With no config at all the title still falls back to "Device Internet".
        prefs.edit().remove("last_used_config").commit()
        assertEquals("Device Internet", title())
    }

    @Test fun updateNoticeOnlyForNewerBuildPart() {
        val svc = service()
        fun notice(available: Int?): String {
            prefs.edit().apply { if (available == null) remove("update_available_build") else putInt("update_available_build", available) }.commit()
            return svc.buildNotification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString()
        }
        // Installed 1022: only the build part (code % 1000) counts.
        assertEquals("Protected • Update Available", notice(1023))
        // 23 is newer than build part 22, so the notice shows.
        assertEquals("Protected • Update Available", notice(23))
        // Equal build parts give no notice.
        assertEquals("Protected", notice(1022))
        assertEquals("Protected", notice(1021))
        // 2021 % 1000 = 21, below 22, so there is no notice even though the whole code is larger.
        assertEquals("Protected", notice(2021))
        // An absent key means no update is known.
        assertEquals("Protected", notice(null))
    }
}
