/*
 * Renders a read-only screen of the router's DSL line data taken from the view model's state. The
 * page collects the state flow, asks the view model to load line info once if none is held yet,
 * and reloads it whenever the header action is tapped. When a LineInfo is present, its dsl string
 * map feeds the status, rates, quality and errors cards, and its WAN instance maps feed a final
 * card. Each card reads named keys and converts numeric text through the formatters at the bottom.
 * It drops rows whose value is missing, blank or unparseable, and a card left with no rows emits
 * no heading either.
 */
package com.velbeza.app.ui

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
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velbeza.app.data.LineInfo
import java.util.Locale

/**
 * Read-only "معلومات الخط" page: line status, live rates, line quality
 * and error counters as reported by the router. Refresh-only.
 */
@Composable
fun LinePage(vm: RouterViewModel, onBack: (() -> Unit)? = null) {
    val state by vm.state.collectAsState()
    val palette = LocalPalette.current
    val info = state.lineInfo

    // Keyed on Unit, so this runs once when the page enters composition. It loads only if no line
    // info is already held, so returning to the page reuses the earlier result until the user taps
    // refresh.
    LaunchedEffect(Unit) {
        if (state.lineInfo == null) vm.refreshLineInfo()
    }

    // A blank profile is treated as absent, so the subtitle falls back to the generic text instead
    // of naming an empty profile.
    val profile = info?.dsl?.get("CurrentProfile")?.takeIf { it.isNotBlank() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        PageHeader(
            title = "معلومات الخط",
            subtitle = if (profile != null) "بروفايل $profile — من الروتر نفسه"
                       else "حالة خط DSL من الروتر",
            onBack = onBack,
            actionIcon = Icons.Rounded.Refresh,
            onAction = { vm.refreshLineInfo() },
        )

        // The spinner is shown alongside any info already loaded, so old values stay visible while
        // a refresh runs.
        if (state.lineLoading) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                CircularProgressIndicator(Modifier.size(22.dp), color = palette.primary)
                Text("بقرا معلومات الخط من الروتر...", color = palette.muted, fontSize = 13.sp)
            }
        }

        // The hint appears only when nothing is loaded and no load is running, so the spinner and
        // the hint never show together.
        if (info == null && !state.lineLoading) {
            AppCard {
                Column(Modifier.padding(12.dp, 5.dp)) {
                    Text("لسه مفيش بيانات خط — دوس تحديث واتأكد إنك متصل بواي فاي البيت.",
                        color = palette.muted, fontSize = 13.sp)
                }
            }
        }

        if (info != null) {
            StatusCard(info)
            RatesCard(info)
            QualityCard(info)
            ErrorsCard(info)
            // The WAN card is skipped entirely when the router reported no WAN instances.
            if (info.wanInstances.isNotEmpty()) WanCard(info)
        }
        Spacer(Modifier.height(2.dp))
    }
}

@Composable
private fun StatusCard(info: LineInfo) {
    val palette = LocalPalette.current
    val d = info.dsl
    val raw = d["Status"]?.trim().orEmpty()
    // Status counts as up when it equals Up in any case or contains showtime. For example, both
    // Showtime and Showtime.L0 give the connected title and the green icon.
    val up = raw.equals("Up", ignoreCase = true) ||
        raw.contains("showtime", ignoreCase = true)
    // Branches are checked in order: up, then an exact Down, then any other non-blank status shown
    // verbatim. Only when Status is blank or missing can Enable equal to 1 supply the title;
    // otherwise the unknown text is used.
    val title = when {
        up -> "الخط متصل وشغال"
        raw.equals("Down", ignoreCase = true) -> "الخط مفصول"
        raw.isNotBlank() -> raw
        d["Enable"]?.trim() == "1" -> "الخط مفعّل"
        else -> "حالة الخط غير معروفة"
    }
    val profile = d["CurrentProfile"]?.takeIf { it.isNotBlank() }?.let { "بروفايل $it" }
    val encap = d["tLinkEncapsulationUsed"]?.takeIf { it.isNotBlank() }
    // Joins whichever of profile and encapsulation exist with a bullet. If neither exists the
    // result is empty, and the second text line is skipped.
    val detail = listOfNotNull(profile, encap).joinToString(" • ")
    AppCard {
        Row(Modifier.fillMaxWidth().padding(12.dp, 5.dp), verticalAlignment =
            Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            IconTile(Icons.Rounded.Router, if (up) palette.green else palette.blue,
                size = 44.dp)
            Column(Modifier.weight(1f)) {
                Text(title, color = palette.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                if (detail.isNotBlank()) {
                    Text(detail, color = palette.muted, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
private fun RatesCard(info: LineInfo) {
    val d = info.dsl
    SectionTitle("سرعة الخط")
    AppCard {
        Column(Modifier.padding(12.dp, 5.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // The current rates always render and show a dash when unparseable, while the max
            // rates below appear only when they parse.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                RateStat(Modifier.weight(1f), "التحميل الحالي",
                    kbpsToMbps(d["Downstream_current_rate"]))
                RateStat(Modifier.weight(1f), "الرفع الحالي",
                    kbpsToMbps(d["Upstream_current_rate"]))
            }
            kbpsToMbps(d["Downstream_max_rate"])?.let {
                LineRow("أقصى تحميل ممكن على الخط", it)
            }
            kbpsToMbps(d["Upstream_max_rate"])?.let {
                LineRow("أقصى رفع ممكن على الخط", it)
            }
        }
    }
}

@Composable
private fun RateStat(modifier: Modifier, label: String, value: String?) {
    val palette = LocalPalette.current
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value ?: "—", color = palette.text, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Text(label, color = palette.muted, fontSize = 11.sp)
    }
}

@Composable
private fun QualityCard(info: LineInfo) {
    val d = info.dsl
    val rows = buildList {
        // Margin, attenuation and power values arrive in tenths, so db10 divides by ten. Power
        // uses dBm instead of dB, and rows keep the order in which they are added.
        db10(d["Downstream_noise_margin"])?.let { add("هامش الضوضاء SNR — تحميل" to it) }
        db10(d["Upstream_noise_margin"])?.let { add("هامش الضوضاء SNR — رفع" to it) }
        db10(d["Downstream_attenuation"])?.let { add("التوهين — تحميل" to it) }
        db10(d["Upstream_attenuation"])?.let { add("التوهين — رفع" to it) }
        db10(d["Upstream_power"], "dBm")?.let { add("قدرة الإرسال — رفع" to it) }
        db10(d["Downstream_power"], "dBm")?.let { add("قدرة الإرسال — تحميل" to it) }
        d["Data_path"]?.takeIf { it.isNotBlank() }?.let { add("مسار البيانات Data path" to it) }
    }
    // Returning before SectionTitle keeps an empty quality section from leaving a lone heading.
    if (rows.isEmpty()) return
    SectionTitle("جودة الخط")
    AppCard {
        Column(Modifier.padding(12.dp, 5.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            rows.forEach { (k, v) -> LineRow(k, v) }
        }
    }
}

@Composable
private fun ErrorsCard(info: LineInfo) {
    val d = info.dsl
    val rows = buildList {
        d["Fec_errors"]?.takeIf { it.isNotBlank() }?.let { add("أخطاء FEC" to it) }
        d["DownCrc_errors"]?.takeIf { it.isNotBlank() }?.let { add("أخطاء CRC — تحميل" to it) }
        d["UpCrc_errors"]?.takeIf { it.isNotBlank() }?.let { add("أخطاء CRC — رفع" to it) }
        // The retrain value is shown as a count with a suffix appended, without checking that it
        // is numeric.
        d["Link_retrain"]?.takeIf { it.isNotBlank() }?.let { add("إعادة مزامنة الخط" to "$it مرة") }
        // INP rows appear only when the value parses as a number, because inp returns null
        // otherwise.
        d["DownstreamInp"]?.let { inp(it)?.let { v -> add("حماية INP — تحميل" to v) } }
        d["UpstreamInp"]?.let { inp(it)?.let { v -> add("حماية INP — رفع" to v) } }
        // A delay of exactly 0 is hidden like a blank one, so only nonzero interleave delays
        // produce a row.
        d["DownInterleaveDelay"]?.takeIf { it.isNotBlank() && it != "0" }
            ?.let { add("تأخير Interleave — تحميل" to "$it ms") }
        d["UpInterleaveDelay"]?.takeIf { it.isNotBlank() && it != "0" }
            ?.let { add("تأخير Interleave — رفع" to "$it ms") }
    }
    if (rows.isEmpty()) return
    SectionTitle("الأخطاء والمزامنة")
    AppCard {
        Column(Modifier.padding(12.dp, 5.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            rows.forEach { (k, v) -> LineRow(k, v) }
        }
    }
}

@Composable
private fun WanCard(info: LineInfo) {
    val palette = LocalPalette.current
    SectionTitle("بيانات الاتصال WAN")
    AppCard {
        Column(Modifier.padding(12.dp, 5.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            info.wanInstances.forEachIndexed { index, inst ->
                if (info.wanInstances.size > 1) {
                    Text(inst["_InstID"]?.takeIf { it.isNotBlank() } ?: "اتصال ${index + 1}",
                        color = palette.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
                // _InstID is excluded because it already serves as the heading. Only the first 40
                // non-blank entries of each instance are listed, in the map's iteration order.
                inst.entries
                    .filter { it.key != "_InstID" && it.value.isNotBlank() }
                    .take(40)
                    .forEach { (k, v) ->
                        // secret-looking fields are masked
                        val shown = if (isSecretField(k)) "•••" else v
                        LineRow(k, shown)
                    }
            }
        }
    }
}

/**
 * Lowercases with Locale.US and matches substrings, so any field name containing these fragments
 * in any case, such as PSKValue or WPAKey, is masked.
 */
private fun isSecretField(name: String): Boolean {
    val n = name.lowercase(Locale.US)
    return n.contains("pass") || n.contains("psk") || n.contains("secret") || n.contains("key")
}

@Composable
private fun LineRow(label: String, value: String) {
    val palette = LocalPalette.current
    // SpaceBetween pushes the label and the value to opposite edges of the full-width row.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = palette.muted, fontSize = 12.sp)
        Text(value, color = palette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

// ---- value formatters (raw kbps, or values in tenths) ----

private fun kbpsToMbps(raw: String?): String? {
    // Example: 24576 gives 24.576 and then 24.58 Mbps. Locale.US fixes the dot as decimal
    // separator, and non-numeric or null input returns null.
    val kbps = raw?.trim()?.toDoubleOrNull() ?: return null
    return "%.2f Mbps".format(Locale.US, kbps / 1000.0)
}

private fun db10(raw: String?, unit: String = "dB"): String? {
    val v = raw?.trim()?.toDoubleOrNull() ?: return null
    // Example: 63 gives 6.3 dB, and 125 with the dBm unit gives 12.5 dBm.
    return "%.1f %s".format(Locale.US, v / 10.0, unit)
}

// INP value reported in tenths.
private fun inp(raw: String?): String? {
    val v = raw?.trim()?.toDoubleOrNull() ?: return null
    // Example: 20 gives 2.0, formatted with no unit attached.
    return "%.1f".format(Locale.US, v / 10.0)
}
