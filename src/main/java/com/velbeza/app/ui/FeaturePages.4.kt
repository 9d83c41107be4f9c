/*
 * Shows and changes the router's DNS servers, driven entirely by the state flow of
 * RouterViewModel. On first composition it asks the view model to fetch DNS settings if none are
 * held yet. It then shows the current server pair, the DNS_PRESETS list checked against it, and an
 * entry for custom servers. Tapping a preset that isn't active stores it in local state, which
 * opens a confirmation dialog that calls applyDns. The custom entry toggles a separate dialog,
 * prefilled with the current servers, which also reports back through applyDns.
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
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DnsConfigPage(vm: RouterViewModel, onBack: (() -> Unit)? = null) {
    // collectAsState recomposes the page whenever the view model publishes new state, so the
    // loading flag and the fetched info shown here always come from the same snapshot.
    val state by vm.state.collectAsState()
    val palette = localPalette.current
    val info = state.dnsFetch?.info
    // Holds the preset waiting for confirmation, and null means no dialog; remember keeps it
    // across recompositions but not after the page leaves composition.
    var confirm by remember { mutableStateOf<DnsPreset?>(null) }
    var showCustom by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time the page enters composition; the null check skips
    // the fetch when data already exists, and later reloads happen only through the header's
    // refresh action.
    LaunchedEffect(Unit) {
        if (state.dnsFetch == null) vm.refreshDns()
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        PageHeader(
            "DNS وحجب المواقع",
            "دوس على أي اختيار ويتطبق على طول",
            onBack,
            Icons.Rounded.Refresh,
            { vm.refreshDns() },
        )

        // The loading row and the content can show together, because during a refresh with earlier
        // info present the old data stays visible below this row.
        if (state.dnsLoading) LoadingRow("بقرا إعدادات DNS من الروتر...")

        if (info != null) {
            // تحديد أي preset شغال حالياً
            val activePreset = DNS_PRESETS.firstOrNull {
                it.server1 == info.server1 && it.server2 == info.server2
            }

            // الحالة الحالية
            AppCard {
                Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(0.dp)) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                            Text(activePreset?.name ?: "", color = palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text("${activePreset?.blocks} • ${activePreset?.server1}", color = palette.muted, fontSize = 11.sp)
                        }
                    }
                }
            }

            // خيارات جاهزة - تطبيق بضغطة
            SectionTitle("اختيارات جاهزة — ضغطة واحدة")
            DNS_PRESETS.forEach { preset ->
                val isActive = preset.server1 == info.server1 && preset.server2 == info.server2
                // Tapping the preset that is already active does nothing, so no dialog offers to
                // reapply the same servers.
                AppCard(onClick = { if (!isActive) confirm = preset }) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                            Text(preset.name, color = palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text("${preset.blocks} • ${preset.server1}", color = palette.muted, fontSize = 11.sp)
                        }
                        if (isActive) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                Icon(Icons.Rounded.CheckCircle, null, Modifier.size(20.dp), tint = palette.green)
                                Text("شغال دلوقتي", color = palette.green, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }

            // خيار مخصص
            AppCard(onClick = { showCustom = true }) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text("DNS مخصص", color = palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text("اكتب خوادم DNS بنفسك", color = palette.muted, fontSize = 11.sp)
                    }
                }
            }

            Text(
                "التغيير بيوصّل للأجهزة عن طريق DHCP — ممكن تحتاج تفصل وتوصل الواي فاي عشان يبان.",
                color = palette.muted, fontSize = 11.sp
            )
        } else if (!state.dnsLoading) {
            // Shown only when there is no info and no load is running, so this message does not
            // appear during the first fetch.
            EmptyCard("لسه مفيش بيانات DNS — دوس تحديث واتأكد إنك متصل بواي فاي البيت.")
        }
        Spacer(Modifier.height(2.dp))
    }

    // تأكيد تطبيق استراتيجية جاهزة
    val pendingApply = confirm
    // Copying the delegated state into a local val lets the compiler smart-cast it to non-null,
    // and the dialog's lambdas use the preset captured in this composition.
    if (pendingApply != null) {
        // Both buttons and dismissing set confirm back to null; the confirm button clears it
        // before calling applyDns, so the dialog closes without waiting for the apply to finish.
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton(onClick = {
                    confirm = null
                    vm.applyDns(pendingApply.server1, pendingApply.server2)
                }) { Text("تطبيق") }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("إلغاء") } },
            title = { Text("تطبيق ${pendingApply.name}؟") },
            text = {
                Text("${pendingApply.blocks}. الخوادم: ${pendingApply.server1} و ${pendingApply.server2}. هيتطبق على كل الأجهزة اللي بتاخد عنوانها من الروتر.")
            },
        )
    }

    // DNS مخصص
    if (showCustom) {
        // The fields are prefilled with the router's current servers, or with empty strings when
        // no DNS info has been fetched.
        DnsCustomDialog(
            info?.server1 ?: "",
            info?.server2 ?: "",
            { showCustom = false },
            { s1, s2 ->
                showCustom = false
                // The dialog is hidden before applying, in the same order as the preset
                // confirmation path.
                vm.applyDns(s1, s2)
            },
        )
    }
}
