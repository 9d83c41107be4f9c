/*
 * Renders the router's DHCP screen from the view model's state and forwards every user action back
 * to that view model. On first show it starts a fetch if no result is cached. It then draws the
 * server settings, the leased hosts and the fixed bindings from state.dhcpFetch. Remembered local
 * state drives two dialogs: showAdd with editHost opens the add dialog, whose result goes to
 * vm.addDhcpBinding. deleteBinding holds the binding that is waiting for confirmation before
 * vm.deleteDhcpBinding is called.
 */
package com.velbeza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velbeza.app.data.DhcpBinding
import com.velbeza.app.data.DhcpHost

// The DHCP page: header, loading and empty states, the settings card,
// the host and fixed-binding lists, and the add and delete dialogs.
@Composable
fun DhcpPage(vm: RouterViewModel, onBack: (() -> Unit)? = null) {
    // collectAsState recomposes the page each time the view model's state flow emits, so the
    // loading flag and the fetch result below always reflect the latest emission.
    val state by vm.state.collectAsState()
    val pal = LocalPalette.current
    val res = state.dhcpFetch
    // These flags live only in this composition, so leaving the page closes any open dialog and
    // forgets the chosen host or binding.
    var showAdd by remember { mutableStateOf(false) }
    var editHost by remember { mutableStateOf<DhcpHost?>(null) }
    var deleteBinding by remember { mutableStateOf<DhcpBinding?>(null) }

    // Keyed on Unit, so it runs once when the page enters composition; it fetches only when no
    // result exists yet, and the header's refresh action is the way to force a new fetch.
    LaunchedEffect(Unit) { if (state.dhcpFetch == null) vm.refreshDhcp() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        PageHeader("أجهزة DHCP", "العناوين اللي الروتر وزّعها والثابتة", onBack, Icons.Rounded.Refresh) { vm.refreshDhcp() }

        if (state.dhcpLoading) LoadingRow("بقرا أجهزة DHCP من الروتر...")

        // The empty card needs both no result and no fetch running; during a refresh with an
        // earlier result, the loading row and the old data show together.
        if (res == null && !state.dhcpLoading) {
            EmptyCard("لسه مفيش بيانات — دوس تحديث واتأكد إنك متصل بواي فاي البيت.")
        }

        if (res != null) {
            // الإعدادات الأساسية (مدة الحجز / نطاق العناوين)
            if (res.basic.isNotEmpty()) {
                SectionTitle("إعدادات DHCP")
                AppCard {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 5.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        val b = res.basic
                        // The server counts as enabled only when the trimmed ServerEnable value is
                        // exactly "1"; a missing key or any other value gives the disabled label.
                        InfoRow("حالة الخادم", if (b["ServerEnable"]?.trim() == "1") "شغال" else "مقفول")
                        val minA = b["MinAddress"]?.trim().orEmpty()
                        val maxA = b["MaxAddress"]?.trim().orEmpty()
                        if (minA.isNotBlank() && maxA.isNotBlank()) InfoRow("نطاق العناوين", "$minA — $maxA")
                        // An absent or non-numeric LeaseTime skips the row entirely; otherwise the
                        // parsed Long is formatted by leaseLabel.
                        b["LeaseTime"]?.trim()?.toLongOrNull()?.let { InfoRow("مدة الحجز", leaseLabel(it)) }
                        // Only the first DNS server key is read; a blank or missing value shows no
                        // row.
                        b["DNSServer1"]?.trim().orEmpty().let { if (it.isNotBlank()) InfoRow("DNS", it) }
                    }
                }
            }

            // الأجهزة النشطة
            SectionTitle("أجهزة واخدة عنوان (${res.hosts.size})")
            if (res.hosts.isEmpty()) EmptyCard("مفيش أجهزة واخدة عنوان DHCP دلوقتي.")
            else {
                AppCard {
                    Column {
                        // Hosts are ordered by their ip string, and the first row after sorting is
                        // the one drawn highlighted.
                        res.hosts.sortedBy { it.ip }.forEachIndexed { i, h ->
                            if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(pal.divider).padding(horizontal = 12.dp))
                            DeviceRow(
                                name = h.name.ifBlank { "جهاز بدون اسم" },
                                sub = h.ip + "  ·  " + h.mac,
                                icon = lucideEmoji(LucideIcons.Laptop),
                                highlight = i == 0,
                                trailing = {
                                    if (h.reserved) {
                                        // Both branches open the same add dialog pre-filled with
                                        // this host; the reserved flag only changes the button
                                        // label.
                                        SmallTextButton("تعديل") { editHost = h; showAdd = true }
                                    } else {
                                        SmallTextButton("تثبيت") { editHost = h; showAdd = true }
                                    }
                                }
                            )
                        }
                    }
                }
                Text("دوس على أي جهاز عشان تثبّت عنوانه.", color = pal.muted, fontSize = 11.sp)
            }

            // الأجهزة الثابتة (العناوين المحجوزة)
            SectionTitle("عناوين ثابتة (${res.bindings.size})")
            if (res.bindings.isEmpty()) {
                EmptyCard("مفيش عناوين ثابتة لسه.")
            } else {
                AppCard {
                    Column {
                        // Bindings keep the order in which the fetch returned them, unlike the
                        // sorted host list above.
                        res.bindings.forEachIndexed { i, b ->
                            if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(pal.divider).padding(horizontal = 12.dp))
                            DeviceRow(
                                name = b.name.ifBlank { b.ip },
                                sub = b.ip + "  ·  " + b.mac,
                                icon = "📌",
                                highlight = false,
                                trailing = { SmallTextButton("حذف") { deleteBinding = b } }
                            )
                        }
                    }
                }
            }

            // Clearing editHost first makes the dialog open empty instead of keeping the last host
            // that was picked.
            PrimaryButton("ثبّت عنوان لجهاز", Icons.Rounded.Add, onClick = { editHost = null; showAdd = true })
        }
        Spacer(Modifier.height(2.dp))
    }

    // onAdd hides the dialog before calling the view model, so the dialog does not stay on screen
    // while the request runs.
    if (showAdd) {
        // editHost موجود لما تنضغط تعديل على جهاز؛ `null` لما تنضغط «ثبّت عنوان لجهاز» جديد.
        DhcpAddDialog(
            host = editHost,
            onDismiss = { showAdd = false },
            onAdd = { ip, mac, name -> showAdd = false; vm.addDhcpBinding(ip, mac, name) }
        )
    }
    // Confirm copies the binding, clears deleteBinding to close the dialog, then deletes the copy;
    // dismissing or declining only clears it, and the message falls back to the MAC when the name
    // is blank.
    deleteBinding?.let { b ->
        AlertDialog(
            onDismissRequest = { deleteBinding = null },
            confirmButton = {
                TextButton(onClick = { val x = b; deleteBinding = null; vm.deleteDhcpBinding(x) }) { Text("امسح") }
            },
            dismissButton = { TextButton(onClick = { deleteBinding = null }) { Text("لا") } },
            title = { Text("تمسح الحجز؟") },
            text = { Text("هيتمسح تثبيت ${b.ip} لـ ${b.name.ifBlank { b.mac }} — الجهاز هيرجع ياخد عنوان متغير.") }
        )
    }
}
