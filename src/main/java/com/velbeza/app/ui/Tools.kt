/*
 * Formats byte counts in decimal units: 1,500,000 bytes yields "1.5 MB".
 */
package com.velbeza.app.ui

import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.DataUsage
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Lan
import androidx.compose.material.icons.rounded.NetworkCheck
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.SignalWifi4Bar
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

private fun fmtBytes(bytes: Long): String {
  val gb = bytes / 1_000_000_000.0
  val mb = bytes / 1_000_000.0
  return when {
    gb >= 1 -> "%.2f GB".format(gb)
    mb >= 1 -> "%.1f MB".format(mb)
    else    -> "%.0f KB".format(bytes / 1_000.0)
  }
}

/*
 * The tools tab: a grid with a tile per tool route, and the five pages that work on the phone
 * itself (speed test, ping, fastest DNS, Wi-Fi signal, data usage) rather than on the router.
 */
object ToolsScreens {

    /** Shared by measureHttpPing, measureDownload and measureUpload; the host may swap it. */
    var speedClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    data class DnsServer(val name: String, val ip: String)

    /** ms is null when the server gave no answer. */
    data class DnsResult(val server: DnsServer, val ms: Long?)

    val dnsServers = listOf(
        DnsServer("Cloudflare", "1.1.1.1"),
        DnsServer("Google", "8.8.8.8"),
        DnsServer("Quad9", "9.9.9.9"),
        DnsServer("OpenDNS", "208.67.222.222"),
        DnsServer("AdGuard", "94.140.14.14"),
        DnsServer("CleanBrowsing", "185.228.168.9"),
    )

    /**
     * Sends one DNS query (A record of google.com) over UDP and returns the time until the answer
     * with the same id arrives, in ms; null when nothing answers within 2 s.
     */
    fun measureDns(ip: String, port: Int = 53): Long? {
        val id = Random.nextInt(0x10000)
        val q = ByteArrayOutputStream()
        q.write(id shr 8); q.write(id and 0xff)
        // Flags: recursion desired; one question, no other records.
        q.write(byteArrayOf(1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        for (label in "google.com".split('.')) { q.write(label.length); q.write(label.toByteArray()) }
        // End of name, type A, class IN.
        q.write(byteArrayOf(0, 0, 1, 0, 1))
        val query = q.toByteArray()
        return try {
            DatagramSocket().use { socket ->
                socket.soTimeout = 2000
                val t0 = System.nanoTime()
                socket.send(DatagramPacket(query, query.size, InetAddress.getByName(ip), port))
                val buf = ByteArray(512)
                val reply = DatagramPacket(buf, buf.size)
                socket.receive(reply)
                val ms = (System.nanoTime() - t0) / 1_000_000
                if (reply.length >= 12 && buf[0] == query[0] && buf[1] == query[1]) ms else null
            }
        } catch (e: Exception) {
            null
        }
    }

    data class WifiInfo(val linkSpeedMbps: Int, val frequencyMhz: Int, val rssi: Int)

    /** The phone's current Wi-Fi link, or null when it is not on Wi-Fi. */
    fun readWifiInfo(context: Context): WifiInfo? {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        @Suppress("DEPRECATION")
        val ci = wm.connectionInfo ?: return null
        if (ci.frequency <= 0) return null
        return WifiInfo(ci.linkSpeed, ci.frequency, ci.rssi)
    }

    private class ToolTile(val route: ToolRoute, val icon: ImageVector, val title: String, val color: (Palette) -> Color)

    private val tiles = listOf(
        ToolTile(ToolRoute.Speed, Icons.Rounded.Speed, "اختبار السرعة") { it.green },
        ToolTile(ToolRoute.Ping, Icons.Rounded.NetworkCheck, "بينج") { it.blue },
        ToolTile(ToolRoute.Dns, Icons.Rounded.Dns, "أسرع DNS") { it.primary },
        ToolTile(ToolRoute.WifiSignal, Icons.Rounded.SignalWifi4Bar, "إشارة الواي فاي") { it.blue },
        ToolTile(ToolRoute.DataUsage, Icons.Rounded.DataUsage, "استهلاك البيانات") { it.orange },
        ToolTile(ToolRoute.Schedule, Icons.Rounded.Schedule, "مواعيد الحظر") { it.purple },
        ToolTile(ToolRoute.Wifi, Icons.Rounded.Wifi, "الواي فاي") { it.blue },
        ToolTile(ToolRoute.Line, Icons.Rounded.Router, "معلومات الخط") { it.green },
        ToolTile(ToolRoute.Reboot, Icons.Rounded.RestartAlt, "إعادة التشغيل") { it.orange },
        ToolTile(ToolRoute.MacFilter, Icons.Rounded.Block, "حظر MAC") { it.red },
        ToolTile(ToolRoute.DnsConfig, Icons.Rounded.Shield, "إعدادات DNS") { it.primary },
        ToolTile(ToolRoute.Dhcp, Icons.Rounded.Lan, "أجهزة DHCP") { it.blue },
        ToolTile(ToolRoute.About, Icons.Rounded.Info, "حول التطبيق") { it.purple },
    )

    @Composable
    fun Grid(onNavigate: (ToolRoute) -> Unit) {
        val palette = LocalPalette.current
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            PageHeader("الأدوات", "أدوات الشبكة والروتر")
            tiles.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    row.forEach { t ->
                        AppCard(modifier = Modifier.weight(1f), onClick = { onNavigate(t.route) }) {
                            Column(Modifier.fillMaxWidth().padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                IconTile(t.icon, t.color(palette), 40.dp)
                                Text(t.title, color = palette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                    // An odd last row keeps its tile at half width.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(2.dp))
        }
    }

    @Composable
    private fun ToolColumn(content: @Composable () -> Unit) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            content()
            Spacer(Modifier.height(2.dp))
        }
    }

    @Composable
    private fun StatusLine(text: String, color: Color) {
        Text(text, color = color, fontSize = 13.sp)
    }

    @Composable
    private fun Busy(text: String) {
        val palette = LocalPalette.current
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            CircularProgressIndicator(Modifier.size(22.dp), color = palette.primary)
            Text(text, color = palette.muted, fontSize = 13.sp)
        }
    }

    @Composable
    fun SpeedPage(onBack: () -> Unit) {
        val palette = LocalPalette.current
        val scope = rememberCoroutineScope()
        var running by remember { mutableStateOf(false) }
        var phase by remember { mutableStateOf("") }
        var live by remember { mutableStateOf<Double?>(null) }
        var ping by remember { mutableStateOf<Long?>(null) }
        var down by remember { mutableStateOf<Double?>(null) }
        var up by remember { mutableStateOf<Double?>(null) }
        var failed by remember { mutableStateOf(false) }
        ToolColumn {
            PageHeader("اختبار السرعة", "بينج وتحميل ورفع من سيرفر Cloudflare", onBack)
            AppCard {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 5.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    InfoRow("البينج", ping?.let { "$it ms" } ?: "—")
                    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = palette.border)
                    InfoRow("التحميل", down?.let { "%.1f Mbps".format(it) } ?: "—")
                    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = palette.border)
                    InfoRow("الرفع", up?.let { "%.1f Mbps".format(it) } ?: "—")
                }
            }
            if (running) Busy(phase + (live?.let { " %.1f Mbps".format(it) } ?: ""))
            if (failed) StatusLine("القياس فشل — اتأكد إن النت شغال وجرب تاني.", palette.red)
            PrimaryButton(if (running) "جاري القياس..." else "ابدأ الاختبار", Icons.Rounded.PlayArrow, enabled = !running) {
                running = true; failed = false
                ping = null; down = null; up = null; live = null
                scope.launch {
                    try {
                        phase = "بقيس البينج..."
                        ping = withContext(Dispatchers.IO) { measureHttpPing() }
                        phase = "بقيس التحميل..."
                        down = withContext(Dispatchers.IO) { measureDownload { live = it } }
                        live = null
                        phase = "بقيس الرفع..."
                        up = withContext(Dispatchers.IO) { measureUpload { live = it } }
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        failed = true
                    } finally {
                        running = false; live = null
                    }
                }
            }
        }
    }

    @Composable
    fun PingPage(onBack: () -> Unit) {
        val palette = LocalPalette.current
        val scope = rememberCoroutineScope()
        var host by remember { mutableStateOf("") }
        var running by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf<String?>(null) }
        var times by remember { mutableStateOf<List<Double>?>(null) }
        ToolColumn {
            PageHeader("بينج", "وقت وصول ٤ رسائل لأي موقع أو جهاز", onBack)
            ModernTextField(host, { host = it }, "اسم الموقع أو الـ IP (مثال: google.com)")
            PrimaryButton(if (running) "جاري البينج..." else "ابدأ البينج", Icons.Rounded.PlayArrow, enabled = !running) {
                val h = host.trim()
                if (h.isEmpty()) {
                    error = "اكتب اسم موقع أو IP الأول"
                    return@PrimaryButton
                }
                error = null; times = null; running = true
                scope.launch {
                    val result = runPing(h)
                    times = result
                    if (result.isEmpty()) error = "مفيش رد من $h — اتأكد من العنوان والنت"
                    running = false
                }
            }
            if (running) Busy("ببعت البينج...")
            error?.let { StatusLine(it, palette.red) }
            val t = times
            if (!t.isNullOrEmpty()) {
                AppCard {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 5.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        t.forEachIndexed { i, ms ->
                            InfoRow("رد ${i + 1}", "%.1f ms".format(ms))
                        }
                        HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = palette.border)
                        InfoRow("وصل", "${t.size} من 4")
                        InfoRow("أقل / متوسط / أعلى", "%.1f / %.1f / %.1f ms".format(t.min(), t.average(), t.max()))
                    }
                }
            }
        }
    }

    @Composable
    fun DnsPage(onBack: () -> Unit) {
        val palette = LocalPalette.current
        val scope = rememberCoroutineScope()
        var running by remember { mutableStateOf(false) }
        var results by remember { mutableStateOf<List<DnsResult>?>(null) }
        ToolColumn {
            PageHeader("أسرع DNS", "بقيس وقت رد كل خادم DNS من موبايلك", onBack)
            PrimaryButton(if (running) "جاري الاختبار..." else "ابدأ الاختبار", Icons.Rounded.PlayArrow, enabled = !running) {
                running = true; results = null
                scope.launch {
                    results = testDnsServers()
                    running = false
                }
            }
            if (running) Busy("بقيس خوادم DNS...")
            val r = results
            if (r != null) {
                if (r.all { it.ms == null }) StatusLine("ولا خادم رد — اتأكد إن النت شغال.", palette.red)
                AppCard {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 5.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        r.forEachIndexed { i, res ->
                            if (i > 0) HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = palette.border)
                            InfoRow("${res.server.name} (${res.server.ip})", res.ms?.let { "$it ms" } ?: "مفيش رد")
                        }
                    }
                }
            }
        }
    }

    @Composable
    fun WifiPage(onBack: () -> Unit) {
        val palette = LocalPalette.current
        val context = LocalContext.current
        var info by remember { mutableStateOf(readWifiInfo(context)) }
        ToolColumn {
            PageHeader("إشارة الواي فاي", "الاتصال الحالي لموبايلك", onBack, Icons.Rounded.Refresh) { info = readWifiInfo(context) }
            val i = info
            if (i == null) {
                StatusLine("الموبايل مش متصل بواي فاي دلوقتي.", palette.red)
            } else {
                AppCard {
                    Column(Modifier.padding(horizontal = 12.dp)) { with(WifiPageAppCardContent(i, palette)) { Content() } }
                }
            }
        }
    }

    /** Bytes sent and received over Wi-Fi and mobile since each start: today, this week, this month. */
    private fun readDataUsage(context: Context): List<Long> {
        val nsm = context.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
        val now = System.currentTimeMillis()
        val day = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        val week = (day.clone() as Calendar).apply { set(Calendar.DAY_OF_WEEK, firstDayOfWeek) }
        val month = (day.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }
        @Suppress("DEPRECATION")
        val types = listOf(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE)
        return listOf(day, week, month).map { start ->
            types.sumOf { type ->
                val b = nsm.querySummaryForDevice(type, null, start.timeInMillis, now)
                b.rxBytes + b.txBytes
            }
        }
    }

    @Composable
    fun DataUsagePage(onBack: () -> Unit) {
        val palette = LocalPalette.current
        val context = LocalContext.current
        var usage by remember { mutableStateOf<List<Long>?>(null) }
        var failed by remember { mutableStateOf(false) }
        var reload by remember { mutableStateOf(0) }
        LaunchedEffect(reload) {
            failed = false
            try {
                usage = withContext(Dispatchers.IO) { readDataUsage(context) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                failed = true
            }
        }
        ToolColumn {
            PageHeader("استهلاك البيانات", "واي فاي وباقة موبايلك", onBack, Icons.Rounded.Refresh) { reload++ }
            val u = usage
            if (u != null) {
                AppCard {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 5.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        InfoRow("النهارده", fmtBytes(u[0]))
                        HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = palette.border)
                        InfoRow("الأسبوع ده", fmtBytes(u[1]))
                        HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = palette.border)
                        InfoRow("الشهر ده", fmtBytes(u[2]))
                    }
                }
            }
            if (failed) {
                StatusLine("مش قادر أقرا الاستهلاك — اسمح للتطبيق بـ«الوصول لبيانات الاستخدام» وارجع دوس تحديث.", palette.red)
                PrimaryButton("افتح الإذن", Icons.Rounded.Settings) {
                    context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        }
    }
}
