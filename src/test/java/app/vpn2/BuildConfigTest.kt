/*
 * Feeds wg-quick style text through VpnUtils.buildConfig under Robolectric and checks the parsed
 * result: a full config with two peers, app lists filtered against installed packages, per-peer
 * keepalive values, and the malformed or out-of-range lines that raise C1.a_2. Test text is either
 * written inline or made by iface, which puts extra interface lines between a fixed PrivateKey and
 * a default single peer. BackendTestRig.reset runs before and after every test.
 */
package app.vpn2

import android.content.Context
import app.vpn.BackendTestRig
import app.vpn.BackendTestRig.key
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.util.Optional

/** VpnUtils.buildConfig: the wg-quick text as saved, normalised, parsed into interface and peers. */
@RunWith(RobolectricTestRunner::class)
class BuildConfigTest {
    /**
     * The Robolectric application gives the test's own package name, the one package the app-list
     * tests rely on being kept as installed.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before fun setUp() = BackendTestRig.reset()
    @After fun tearDown() = BackendTestRig.reset()

    /**
     * trimIndent strips the common indent of the raw-string literals, so every key reaches the
     * parser at the start of its line.
     */
    private fun build(text: String) = VpnUtils.buildConfig(ctx, text.trimIndent())

    /**
     * The default peer keeps the text valid when a test only cares about interface keys; an empty
     * lines argument leaves a blank line, which the keepalive test shows is accepted.
     */
    private fun iface(lines: String, peers: String = "[Peer]\nPublicKey = ${key(2)}") =
        "[Interface]\nPrivateKey = ${key(1)}\n$lines\n$peers"

    @Test fun fullConfigLandsInInterfaceAndPeers() {
        val config = build("""
            [Interface]
            PrivateKey = ${key(1)}
            Address = 10.8.0.2/32, fd00::2/128
            DNS = 1.1.1.1, 9.9.9.9
            MTU = 1280
            Jc = 4
            Jmin = 40
            Jmax = 70
            S1 = 15
            S2 = 18
            H1 = 1
            H2 = 2
            H3 = 3
            H4 = 4
            IncludedApplications = ${ctx.packageName}

            [Peer]
            PublicKey = ${key(2)}
            AllowedIPs = 0.0.0.0/0, ::/0
            Endpoint = 203.0.113.5:51820
            PersistentKeepalive = 30

            [Peer]
            PublicKey = ${key(3)}
            AllowedIPs = 10.9.0.0/16
            Endpoint = vpn.example.org:443
        """)

        val i = config.a
        assertEquals(key(1), i.f.privateKey.toBase64())
        // IPv6 is compared in the long form that toString gives, so fd00::2/128 is expected as
        // fd00:0:0:0:0:0:0:2/128.
        assertEquals(listOf("10.8.0.2/32", "fd00:0:0:0:0:0:0:2/128"), i.a.map { it.toString() })
        assertEquals(listOf("1.1.1.1", "9.9.9.9").map(InetAddress::getByName), i.b.toList())
        assertEquals(Optional.of(1280), i.h)
        // The values are distinct, so this order pins Jc, Jmin, Jmax, S1 and S2 (4, 40, 70, 15,
        // 18), each wrapped in Optional.
        assertEquals(listOf(4, 40, 70, 15, 18), listOf(i.i, i.j, i.k, i.l, i.m).map { it.get() })
        // H1 to H4 come back as strings, not integers.
        assertEquals(listOf("1", "2", "3", "4"), listOf(i.p, i.v, i.w, i.x).map { it.get() })
        assertEquals(setOf(ctx.packageName), i.e)

        val (p1, p2) = config.b
        assertEquals(key(2), p1.publicKey.toBase64())
        assertEquals(listOf("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), p1.allowedIps.map { it.toString() })
        // A literal address and a hostname endpoint are both split into host text and a separate
        // port.
        assertEquals(Optional.of("203.0.113.5"), p1.endpointHost)
        assertEquals(51820, p1.endpointPort)
        assertEquals(Optional.of(30), p1.persistentKeepalive)
        assertEquals(key(3), p2.publicKey.toBase64())
        assertEquals(Optional.of("vpn.example.org"), p2.endpointHost)
        assertEquals(443, p2.endpointPort)
    }

    @Test fun appListsKeepInstalledPackagesOnlyOnceAndDropEmptyLists() {
        val pkg = ctx.packageName
        // Trace: com.not.installed, pkg, pkg and two empty items give just {pkg}, because the
        // uninstalled name is dropped, the duplicate collapses and the empty items are skipped.
        val kept = build(iface("IncludedApplications = com.not.installed, $pkg ,$pkg,,"))
        assertEquals(setOf(pkg), kept.a.e)

        val none = build(iface("ExcludedApplications = com.not.installed, org.also.missing"))
        // When no listed package is installed, the excluded list ends up empty instead of raising.
        assertTrue(none.a.d.isEmpty())

        // An uninstalled included list is dropped, so it no longer clashes with an excluded one.
        val both = build(iface("IncludedApplications = com.not.installed\nExcludedApplications = $pkg"))
        assertEquals(setOf(pkg), both.a.d)
        // Including and excluding the same installed package raises.
        assertThrows(C1.a_2::class.java) { build(iface("IncludedApplications = $pkg\nExcludedApplications = $pkg")) }
    }

    @Test fun everyPeerGetsOnePositiveKeepalive() {
        val peers = build(iface("", """
            [Peer]
            PublicKey = ${key(2)}
            PersistentKeepalive = 0
            [Peer]
            PublicKey = ${key(3)}
            PersistentKeepalive = 15
            PersistentKeepalive = 40
            [Peer]
            PublicKey = ${key(4)}
            PersistentKeepalive = x
            [Peer]
            PublicKey = ${key(5)}
        """.trimIndent())).b

        // Trace: 0 becomes 25, of the duplicate lines the first (15) is kept, the unparsable x
        // becomes 25, and a peer with no keepalive line also gets 25.
        assertEquals(listOf(25, 15, 25, 25), peers.map { it.persistentKeepalive.get() })
    }

    @Test fun rejectsOutOfRangeMissingKeyAndUnknownLines() {
        // In order: values past their limits, a non-numeric MTU, an unknown key, an unknown
        // section, a missing PrivateKey, a key before any section, and no [Interface] at all.
        val bad = listOf(
            iface("Jc = 300"),
            iface("Jmax = 1281"),
            iface("MTU = 67"),
            iface("ListenPort = 65536"),
            iface("Jmin = -1"),
            iface("MTU = big"),
            iface("Colour = blue"),
            iface("[Extra]"),
            "[Interface]\nAddress = 10.8.0.2/32\n[Peer]\nPublicKey = ${key(2)}",
            "PrivateKey = ${key(1)}\n[Interface]",
            "[Peer]\nPublicKey = ${key(2)}",
        )
        for (text in bad) {
            // The text doubles as the assertion message, so a failure shows which case parsed
            // without error.
            assertThrows(text, C1.a_2::class.java) { build(text) }
        }
        // The limits themselves are accepted; 0 means unset.
        val edge = build(iface("Jc = 200\nJmax = 1280\nMTU = 68\nS1 = 0")).a
        // Jc 200, Jmax 1280 and MTU 68 are the inclusive bounds next to the rejected 300, 1281 and
        // 67 above.
        assertEquals(Optional.of(200), edge.i)
        assertEquals(Optional.of(1280), edge.k)
        assertEquals(Optional.of(68), edge.h)
        assertEquals(Optional.empty<Int>(), edge.l)
    }
}
