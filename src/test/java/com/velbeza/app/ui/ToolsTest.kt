package com.velbeza.app.ui

import android.os.Looper
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ToolsTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun gridOpensEveryTool() {
        var route by mutableStateOf(ToolRoute.Grid)
        val opened = mutableListOf<ToolRoute>()
        val back = { route = ToolRoute.Grid }
        compose.setContent {
            when (route) {
                ToolRoute.Grid -> ToolsScreens.Grid { opened += it; route = it }
                ToolRoute.Speed -> ToolsScreens.SpeedPage(back)
                ToolRoute.Ping -> ToolsScreens.PingPage(back)
                ToolRoute.Dns -> ToolsScreens.DnsPage(back)
                ToolRoute.WifiSignal -> ToolsScreens.WifiPage(back)
                ToolRoute.DataUsage -> ToolsScreens.DataUsagePage(back)
                // The router pages belong to the shell's switch; here only the route they get counts.
                else -> LaunchedEffect(route) { back() }
            }
        }
        val tiles = listOf(
            ToolRoute.Speed to "اختبار السرعة", ToolRoute.Ping to "بينج", ToolRoute.Dns to "أسرع DNS",
            ToolRoute.WifiSignal to "إشارة الواي فاي", ToolRoute.DataUsage to "استهلاك البيانات",
            ToolRoute.Schedule to "مواعيد الحظر", ToolRoute.Wifi to "الواي فاي", ToolRoute.Line to "معلومات الخط",
            ToolRoute.Reboot to "إعادة التشغيل", ToolRoute.MacFilter to "حظر MAC", ToolRoute.DnsConfig to "إعدادات DNS",
            ToolRoute.Dhcp to "أجهزة DHCP", ToolRoute.About to "حول التطبيق",
        )
        for ((r, title) in tiles) {
            compose.onNodeWithText(title).performScrollTo().performClick()
            compose.waitForIdle()
            if (r.ordinal <= ToolRoute.DataUsage.ordinal) {
                // The page is up with its own header; its back arrow returns to the grid.
                compose.onNodeWithText(title).assertExists()
                compose.onNodeWithContentDescription("رجوع").performClick()
                compose.waitForIdle()
            }
            assertEquals(ToolRoute.Grid, route)
        }
        assertEquals(ToolRoute.entries - ToolRoute.Grid, opened)
    }

    @Test
    fun dnsResultsFastestFirstUnmeasuredLast() = runBlocking {
        val ms = listOf(30L, null, 12L, null, 5L, 40L)
        val byIp = ToolsScreens.dnsServers.zip(ms).associate { (s, m) -> s.ip to m }
        val results = testDnsServers { byIp[it] }
        assertEquals(listOf(5L, 12L, 30L, 40L, null, null), results.map { it.ms })
        // Each result still carries the server that was measured.
        results.forEach { assertEquals(byIp[it.server.ip], it.ms) }
    }

    /** Answers each query after delayMs with the query's bytes, its id replaced by replyId(id). */
    private fun responder(delayMs: Long, replyId: (Int) -> Int): DatagramSocket {
        val socket = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            val buf = ByteArray(512)
            val p = DatagramPacket(buf, buf.size)
            runCatching {
                socket.receive(p)
                Thread.sleep(delayMs)
                val id = replyId(((buf[0].toInt() and 0xff) shl 8) or (buf[1].toInt() and 0xff))
                buf[0] = (id shr 8).toByte(); buf[1] = id.toByte()
                buf[2] = (buf[2].toInt() or 0x80).toByte()
                socket.send(DatagramPacket(buf, p.length, p.socketAddress))
            }
        }
        return socket
    }

    @Test
    fun measureDnsTimesTheAnswerAndGivesNullWithoutOne() {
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
        val fmt = { b: Long -> f.invoke(null, b) as String }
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
        compose.onNodeWithText("ابدأ البينج").performClick()
        compose.onNodeWithText("اكتب اسم موقع أو IP الأول").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithText("ابدأ البينج").performClick()
        compose.onNodeWithText("اكتب اسم موقع أو IP الأول").assertExists()
        // A host that gives no reply (the test machine has no /system/bin/ping) ends in the failure line.
        compose.onNode(hasSetTextAction()).performTextInput("127.0.0.1")
        compose.onNodeWithText("ابدأ البينج").performClick()
        compose.waitUntil(5_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithText("مفيش رد من 127.0.0.1 — اتأكد من العنوان والنت").fetchSemanticsNodes().isNotEmpty()
        }
    }
}
