/*
 * Tests the tools screens and their helpers under Robolectric, mixing plain function checks with
 * Compose UI tests. The network is replaced by local fakes: a one-shot UDP thread answers DNS
 * queries, a JDK HttpServer serves the speed test through an interceptor that points
 * ToolsScreens.speedClient at it, and Robolectric's WifiManager shadow supplies Wi-Fi details. UI
 * tests that wait on background work idle the main looper inside compose.waitUntil so results
 * posted there reach the screen. The fixed screen qualifiers give every test the same layout.
 */
package com.velbeza.app.ui

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ToolsTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun dnsResultsFastestFirstUnmeasuredLast() = runBlocking {
        // Six times, two missing; zip pairs them with the first servers, and the sorted results
        // should read 5, 12, 30, 40, then the two nulls.
        val ms = listOf(30L, null, 12L, null, 5L, 40L)
        val byIp = ToolsScreens.dnsServers.zip(ms).associate { (s, m) -> s.ip to m }
        // The lookup replaces real measuring, so the test checks only the ordering.
        val results = testDnsServers { byIp[it] }
        assertEquals(listOf(5L, 12L, 30L, 40L, null, null), results.map { it.ms })
        // Each result still carries the server that was measured.
        results.forEach { assertEquals(byIp[it.server.ip], it.ms) }
    }

    /** Answers each query after delayMs with the query's bytes, its id replaced by replyId(id). */
    private fun responder(delayMs: Long, replyId: (Int) -> Int): DatagramSocket {
        // Bound to loopback on port 0; callers read the chosen port from localPort.
        val socket = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
        // A daemon thread answers a single query. When use{} closes the socket, runCatching
        // swallows the exception from a receive that is still blocked.
        thread(isDaemon = true) {
            val buf = ByteArray(512)
            val p = DatagramPacket(buf, buf.size)
            runCatching {
                socket.receive(p)
                Thread.sleep(delayMs)
                // The first two header bytes are the DNS query id, big-endian: bytes 0x12, 0x34
                // give 0x1234.
                val id = replyId(((buf[0].toInt() and 0xff) shl 8) or (buf[1].toInt() and 0xff))
                buf[0] = (id shr 8).toByte(); buf[1] = id.toByte()
                // Sets the top bit of the flags byte, the DNS header's response (QR) bit.
                buf[2] = (buf[2].toInt() or 0x80).toByte()
                // Only the received length is echoed, to the address the query came from.
                socket.send(DatagramPacket(buf, p.length, p.socketAddress))
            }
        }
        return socket
    }

    @Test
    fun measureDnsTimesTheAnswerAndGivesNullWithoutOne() {
        // A 150 ms delay; the range accepts any time from that delay up to 1900 ms, which leaves
        // room for a slow machine.
        responder(150) { it }.use { s ->
            val ms = ToolsScreens.measureDns("127.0.0.1", s.localPort)
            assertNotNull(ms)
            assertTrue("took $ms ms", ms!! in 150..1900)
        }
        // An answer to another query is no answer.
        responder(0) { it xor 1 }.use { s -> assertNull(ToolsScreens.measureDns("127.0.0.1", s.localPort)) }
        // Nothing answers: the wait gives up.
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { s ->
            assertNull(ToolsScreens.measureDns("127.0.0.1", s.localPort))
        }
    }

    @Test
    fun fmtBytesPicksTheUnit() {
        // fmtBytes is private to Tools.kt; it is reached as the compiled ToolsKt member.
        val f = Class.forName("com.velbeza.app.ui.ToolsKt")
            .getDeclaredMethod("fmtBytes", Long::class.javaPrimitiveType).apply { isAccessible = true }
        // Top-level functions compile to static methods, so invoke takes a null receiver.
        val fmt = { b: Long -> f.invoke(null, b) as String }
        // Under a million bytes shows whole KB (12,000 → 12 KB). From a million up to 999.9 MB it
        // shows MB with one decimal, and GB shows two, all in powers of 1000.
        assertEquals("0 KB", fmt(0))
        assertEquals("12 KB", fmt(12_000))
        assertEquals("1.0 MB", fmt(1_000_000))
        assertEquals("1.5 MB", fmt(1_500_000))
        assertEquals("999.9 MB", fmt(999_900_000))
        assertEquals("2.50 GB", fmt(2_500_000_000))
    }

    @Test
    fun pingRefusesAnEmptyHostAndShowsAFailureLine() {
        compose.setContent { ToolsScreens.PingPage {} }
        // Clicking with the field still empty must show the prompt.
        compose.onNodeWithText("ابدأ البينج").performClick()
        compose.onNodeWithText("اكتب اسم موقع أو IP الأول").assertExists()
        // Spaces alone count as no host: the same prompt stays.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithText("ابدأ البينج").performClick()
        compose.onNodeWithText("اكتب اسم موقع أو IP الأول").assertExists()
        // A host that gives no reply (the test machine has no /system/bin/ping) ends in the failure line.
        compose.onNode(hasSetTextAction()).performTextInput("127.0.0.1")
        // Each poll idles the main looper so the ping's result can reach the screen.
        compose.onNodeWithText("ابدأ البينج").performClick()
        compose.waitUntil(5_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithText("مفيش رد من 127.0.0.1 — اتأكد من العنوان والنت").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun speedPageMeasuresAgainstTheSpeedServer() {
        // The speed server's two endpoints, on this machine: /__down?bytes=N sends N bytes, /__up takes a body.
        val hits = Collections.synchronizedList(mutableListOf<String>())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Logs each request as method plus URI and drains any upload body. It answers with the
        // number of bytes asked for in bytes=, where -1 tells HttpServer there is no body.
        server.createContext("/") { ex ->
            hits += "${ex.requestMethod} ${ex.requestURI}"
            ex.requestBody.use { it.readBytes() }
            val n = ex.requestURI.query?.substringAfter("bytes=")?.toLong() ?: 0L
            ex.sendResponseHeaders(200, if (n == 0L) -1 else n)
            // Zeros go out in 64 KiB chunks: 25,000,000 bytes is 381 full chunks plus 30,784.
            ex.responseBody.use { out -> val buf = ByteArray(65536); var left = n
                while (left > 0) { val k = minOf(left, 65536L).toInt(); out.write(buf, 0, k); left -= k } }
        }
        server.start()
        // speedClient is shared state on ToolsScreens, so the original is restored in finally.
        val saved = ToolsScreens.speedClient
        // Only scheme, host and port are rewritten, so the path and query the page chose reach the
        // local server unchanged.
        ToolsScreens.speedClient = saved.newBuilder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host("127.0.0.1").port(server.address.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
        try {
            compose.setContent { ToolsScreens.SpeedPage {} }
            compose.onNodeWithText("ابدأ الاختبار").performClick()
            // Every node with text, as one string per node, read fresh on each call.
            val texts = { compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.Text].joinToString() } }
            compose.waitUntil(30_000) {
                shadowOf(Looper.getMainLooper()).idle()
                // Done once both speeds show in Mbps and the start button is back.
                texts().count { it.endsWith(" Mbps") } == 2 && compose.onAllNodesWithText("ابدأ الاختبار").fetchSemanticsNodes().isNotEmpty()
            }
            val shown = texts()
            // Exactly one text ends in " ms", and it must hold a whole number of at least zero.
            assertTrue(shown.toString(), shown.single { it.endsWith(" ms") }.removeSuffix(" ms").toLong() >= 0)
            shown.filter { it.endsWith(" Mbps") }.forEach { assertTrue(it, it.removeSuffix(" Mbps").toDouble() > 0) }
            compose.onNodeWithText("القياس فشل", substring = true).assertDoesNotExist()
            // The exact requests in order: three zero-byte downloads, one of 25,000,000 bytes,
            // then one upload.
            assertEquals(List(3) { "GET /__down?bytes=0" } + "GET /__down?bytes=25000000" + "POST /__up", hits)
        } finally {
            ToolsScreens.speedClient = saved
            server.stop(0)
        }
    }

    @Test
    fun wifiPageShowsThePhonesLinkAndRefreshes() {
        // No connection info has been set yet, so the page must show the not-connected line.
        compose.setContent { ToolsScreens.WifiPage {} }
        compose.onNodeWithText("الموبايل مش متصل بواي فاي دلوقتي.").assertExists()
        val wm = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The shadow's connection info is replaced after the page first drew, so only a refresh
        // can show these values.
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setLinkSpeed(433); shadowOf(it).setFrequency(5180); shadowOf(it).setRssi(-58)
        })
        // onNode needs exactly one match, so apart from the node with that content description the
        // refresh control must be the only clickable node.
        compose.onNode(hasClickAction() and !hasContentDescription("رجوع")).performClick()
        compose.onNodeWithText("433 Mbps").assertExists()
        // 5180 MHz is shown with its band label, 5 GHz.
        compose.onNodeWithText("5180 MHz (5 GHz)").assertExists()
        compose.onNodeWithText("-58 dBm").assertExists()
    }
}
