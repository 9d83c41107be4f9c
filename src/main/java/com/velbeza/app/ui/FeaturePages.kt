/*
 * Builds two Compose settings screens for the router: one that asks for confirmation and then
 * reboots it, and one that controls DNS-based filtering. Both screens read a single state flow
 * from RouterViewModel and only change the router through view-model calls: rebootRouter for the
 * reboot, and patchWan with string key/value maps for DNS. Local Compose state holds only what the
 * user is editing, such as whether the dialog is open or what is typed in the DNS fields, until it
 * is sent.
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
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One ready-made DNS choice: primary and secondary addresses sent to the router as text, plus a
 * display name and a short description shown in the preset list.
 */
data class DnsPreset(val name: String, val primary: String, val secondary: String, val use: String)

/**
 * The order here is the order shown in the preset list, and the first entry's two addresses are
 * the same ones DnsPage falls back to when the router reports none.
 */
private val DNS_PRESETS = listOf(
    DnsPreset("Cloudflare عائلي", "1.1.1.3", "1.0.0.3", "بيحجب الإباحي والضار"),
    DnsPreset("AdGuard عائلي", "94.140.14.15", "94.140.15.16", "بيحجب الإباحي والضار والإعلانات"),
    DnsPreset("CleanBrowsing عائلي", "185.228.168.168", "185.228.169.168", "بيحجب الإباحي والضار"),
    DnsPreset("OpenDNS عائلي", "208.67.222.123", "208.67.220.123", "بيحجب الإباحي والضار"),
    DnsPreset("Quad9 آمن", "9.9.9.9", "149.112.112.112", "بيحجب الضار بس"),
    DnsPreset("Cloudflare سريع", "1.1.1.1", "1.0.0.1", "من غير حجب — سرعة بس"),
    DnsPreset("Google", "8.8.8.8", "8.8.4.4", "من غير حجب")
)

/**
 * Shows the reboot card and switches between the reboot button and a waiting indicator based on
 * state.rebooting. Pressing the button only opens the confirmation dialog, and only its confirm
 * action calls vm.rebootRouter.
 */
@Composable
fun RebootPage(vm: RouterViewModel, onBack: (() -> Unit)? = null) {
    /**
     * collectAsState recomposes the page whenever the view model emits, so the rebooting flag
     * flips the card without any local bookkeeping.
     */
    val state by vm.state.collectAsState()
    val palette = LocalPalette.current
    /**
     * Whether the confirmation dialog is open; it lives only in this composition and starts closed
     * each time the page is entered.
     */
    val alert = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        PageHeader("إعادة تشغيل الروتر", "إعادة تشغيل بس — الإعدادات زي ما هي", onBack)
        AppCard {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconTile(Icons.Rounded.RestartAlt, palette.orange, 44.dp)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(
                            if (state.rebooting) "جاري إعادة التشغيل..." else "الروتر شغال",
                            color = palette.text,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            "النت والواي فاي هيتقطعوا دقيقتين تقريبًا ويرجعوا لوحدهم",
                            color = palette.muted,
                            fontSize = 12.sp
                        )
                    }
                }
                // While rebooting is true the button is not drawn at all, so the user cannot start
                // a second reboot from this page until the view model clears the flag.
                if (state.rebooting) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(22.dp), color = palette.primary)
                        Text("استنى الروتر يرجع وبعدين دوس تحديث في الرئيسية", color = palette.muted, fontSize = 13.sp)
                    }
                } else {
                    // The click only raises the dialog flag; the reboot itself waits for
                    // confirmation below.
                    PrimaryButton(
                        "إعادة تشغيل الروتر",
                        Icons.Rounded.RestartAlt,
                        onClick = { alert.value = true }
                    )
                }
            }
        }
        Spacer(Modifier.height(2.dp))
    }
    // Confirmation dialog shown before the reboot is sent
    if (alert.value) {
        // Dismissing by tapping outside or pressing cancel only clears the flag. Confirm clears
        // the flag first and then calls rebootRouter, so the dialog closes even if the call takes
        // time.
        AlertDialog(
            onDismissRequest = { alert.value = false },
            confirmButton = {
                TextButton(onClick = {
                    alert.value = false
                    vm.rebootRouter()
                }) { Text("أكيد") }
            },
            dismissButton = {
                TextButton(onClick = { alert.value = false }) {
                    Text("إلغاء")
                }
            },
            title = { Text("إعادة تشغيل الروتر") },
            text = { Text("النت والواي فاي هيتقطعوا لمدة دقيقتين تقريبًا.") }
        )
    }
}

/**
 * Edits the router's DNS settings. The two switches send a patch right away when toggled. The
 * address fields are edited locally and sent only on save or when a preset is picked. The shown
 * values are seeded from state.wan and re-seeded whenever the router-side values change.
 */
@Composable
fun DnsPage(vm: RouterViewModel, onBack: (() -> Unit)? = null) {
    val state by vm.state.collectAsState()
    val palette = LocalPalette.current
    // Keying remember on the reported value throws away any unsaved typing when the router value
    // changes. A null or blank value shows the fallback address, so a router reporting "" still
    // displays the first preset's primary.
    var primary by remember(state.wan.dnsFamilyPrimary) {
        mutableStateOf(state.wan.dnsFamilyPrimary.orEmpty().ifBlank { "1.1.1.3" })
    }
    var secondary by remember(state.wan.dnsFamilySecondary) {
        mutableStateOf(state.wan.dnsFamilySecondary.orEmpty().ifBlank { "1.0.0.3" })
    }
    // Derived from two router fields. For example, dnsMalwareOnly=false with
    // dnsCategoryFilter="adult" gives true, and dnsMalwareOnly=true gives true whatever the filter
    // says. It is recomputed only when either field changes.
    var adult by remember(state.wan.dnsMalwareOnly, state.wan.dnsCategoryFilter) {
        mutableStateOf(state.wan.dnsMalwareOnly || state.wan.dnsCategoryFilter.contains("adult"))
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        PageHeader("حماية DNS (العائلي)", "حجب المواقع غير اللائقة والبلاغة على مستوى الروتر لكل الأجهزة والموبايلات", onBack)
        AppCard {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Bound straight to state.wan.dnsEnabled with no local copy. The switch moves
                    // only after the view model publishes new state following patchWan.
                    Switch(
                        state.wan.dnsEnabled,
                        onCheckedChange = {
                            vm.patchWan(mapOf("dns_enabled" to if (it) "1" else "0"))
                        },
                        modifier = Modifier.drawBehind {
                        },
                        colors = SwitchDefaults.colors(
                            checkedTrackColor = palette.cyan,
                            checkedThumbColor = palette.card
                        )
                    )
                    Column(Modifier.weight(1f)) {
                        Text("الحماية شغالة على الروتر", fontWeight = FontWeight.Bold, color = palette.text)
                        Text("لما تقفل دي الأجهزة بترجع DNS المزود العادي", color = palette.muted, fontSize = 12.sp)
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Turning the switch on sends filter "adult" with malware-only "0". Turning it
                    // off sends an empty filter with malware-only "1". Both keys go in one patch
                    // so the router receives them together.
                    Switch(
                        adult,
                        onCheckedChange = {
                            vm.patchWan(
                                mapOf(
                                    "dns_category_filter" to if (it) "adult" else "",
                                    "dns_malware_only" to if (it) "0" else "1"
                                )
                            )
                        },
                        modifier = Modifier.drawBehind {  },
                        colors = SwitchDefaults.colors(checkedTrackColor = palette.green, checkedThumbColor = palette.card)
                    )
                    Column(Modifier.weight(1f)) {
                        Text("حجب المواقع غير الأخلاقية", fontWeight = FontWeight.Bold, color = palette.text)
                        Text("الإباحي والضار ومواقع البلاغة", color = palette.muted, fontSize = 12.sp)
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("DNS الأساسي", color = palette.muted, fontSize = 12.sp)
                    // Each keystroke updates only local state; nothing reaches the router until
                    // the save button is pressed.
                    OutlinedTextField(
                        primary,
                        onValueChange = { primary = it },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().drawBehind { },
                        textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace, color = palette.text)
                    )
                    Text("DNS الاحتياطي", color = palette.muted, fontSize = 12.sp)
                    OutlinedTextField(
                        secondary,
                        onValueChange = { secondary = it },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().drawBehind { },
                        textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace, color = palette.text)
                    )
                    PrimaryButton(
                        "حفظ الـ DNS",
                        Icons.Rounded.Save,
                        onClick = { vm.patchWan(mapOf("dns_family_primary" to primary.trim(), "dns_family_secondary" to secondary.trim())) }
                    )
                }
            }
        }
        SectionCard("اختيار جاهز", Icons.Rounded.Security, palette.cyan) {
            // Each row shows only the preset's primary address. The secondary address is applied
            // but not displayed.
            DNS_PRESETS.forEach { preset ->
                SettingRow(preset.name, preset.use, {
                    Text(preset.primary, fontFamily = FontFamily.Monospace, color = palette.muted, fontSize = 12.sp)
                }, {
                    // Setting the local fields first makes the text boxes show the preset
                    // immediately. When the router state later changes the remember keys, the
                    // fields are re-seeded to the same values.
                    MiniButton(
                        "استخدم",
                        onClick = {
                            primary = preset.primary
                            secondary = preset.secondary
                            vm.patchWan(
                                mapOf(
                                    "dns_family_primary" to preset.primary,
                                    "dns_family_secondary" to preset.secondary
                                )
                            )
                        }
                    )
                })
            }
        }
    }
}
