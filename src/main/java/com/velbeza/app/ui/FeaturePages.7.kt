/*
 * Renders the DHCP page, which has two sections: hosts, with close and delete actions, and
 * MAC-to-subscription bindings, with an unbind action. The page reads the view model's ui and data
 * state flows and sends every change back through model calls. Three pieces of local state decide
 * which dialog appears: showAdd, toDelete and toUnbind. The add dialog checks the MAC and IPv4
 * fields before it lets the user confirm.
 */
package com.velbeza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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

import com.velbeza.app.data.DhcpBinding
import com.velbeza.app.data.DhcpHost
import com.velbeza.app.data.FeatureSync

// ===================================================================
// 4) DHCP — إدارة عقود الرصيد وفتح/إغلاق الشبكات
// ===================================================================
@Composable
fun DhcpPage(model: RouterViewModel) {
    // collectAsState re-runs this composable whenever either flow emits, so button enablement and
    // the lists always reflect the latest state.
    val ui by model.ui.collectAsState()
    val data by model.data.collectAsState()
    // A null toDelete or toUnbind, or a false showAdd, means that dialog is hidden; remember keeps
    // these across recompositions only.
    var showAdd by remember { mutableStateOf(false) }
    var toDelete by remember { mutableStateOf<DhcpHost?>(null) }
    var toUnbind by remember { mutableStateOf<DhcpBinding?>(null) }

    // The first section passes baseMac as true when no DHCP data has been loaded yet.
    PageColumn { p ->
        SettingsSection("عروض الرصيد — العقود", baseMac = data.dhcp == null) {
            Text(
                "أضف مفتاح العقد لفتح الشبكة (تفعيل aircontrol.web). عند انتهاء الرصيد تُغلق تلقائياً.",
                color = p.onSurface, fontSize = 13.sp
            )
            SpacerV(10.dp)
            // Adding needs an active connection and no running operation, whereas refreshing below
            // only needs the model not to be busy.
            PrimaryButton("إضافة عرض (فتح شبكة)", enabled = ui.connected && !ui.busy) { showAdd = true }
            val hosts = data.dhcp?.dhcp?.hosts
            // A null dhcp, a null inner dhcp or an empty hosts list all show the same empty
            // message; after this check hosts is smart-cast to non-null.
            if (hosts.isNullOrEmpty()) {
                Text("لا توجد عروض مضافة.", color = p.muted, fontSize = 12.sp)
            } else {
                hosts.forEach { h ->
                    val open = h.status == com.velbeza.app.data.DhcpStatus.IP
                    RowItem(
                        title = "${h.name} (${h.mac})",
                        subtitle = h.ip,
                        badge = { StatusBadge(h.status, ui.dhcpOverride) },
                        actions = {
                            if (open) IconBtn(Icons.Filled.Lock, "إغلاق") {
                                model.dhcpAction("close", h.mac)
                            }
                            IconBtn(Icons.Filled.Delete, "حذف", tint = p.danger) { toDelete = h }
                        }
                    )
                }
            }
            SpacerV(8.dp)
            SecondaryButton("تحديث", enabled = !ui.busy) { model.refreshDhcp() }
        }

        SettingsSection("ربط كود العقد بجهاز") {
            Text(
                "اربط عنوان MAC بعقد (UUID) ليُفتح تلقائياً عند اتصاله بالشبكة.",
                color = p.onSurface, fontSize = 13.sp
            )
            // Bindings come from the same dhcp snapshot as hosts, so one refreshDhcp updates both
            // sections.
            val binds = data.dhcp?.bindings
            if (binds.isNullOrEmpty()) {
                Text("لا يوجد أجهزة مرتبطة بعقود.", color = p.muted, fontSize = 12.sp)
            } else {
                binds.forEach { b ->
                    RowItem(
                        title = b.mac,
                        subtitle = "عقد: ${b.subscription_id}",
                        actions = {
                            IconBtn(Icons.Filled.Delete, "إلغاء الربط", tint = p.danger) { toUnbind = b }
                        }
                    )
                }
            }
            SpacerV(8.dp)
            SecondaryButton("تحديث", enabled = !ui.busy) { model.refreshDhcp() }
        }
    }

    // Dialogs sit outside PageColumn and are driven purely by the state above, so at most one of
    // each kind is open at a time.
    if (showAdd) {
        DhcpAddDialog(
            host = null,
            onDismiss = { showAdd = false },
            onAdd = { name, mac, ip ->
                showAdd = false
                model.addDhcpBinding(name, mac, ip)
            }
        )
    }
    // Deleting a host and unbinding a device both call deleteDhcpBinding with the MAC, so both
    // actions are keyed only by that address.
    toDelete?.let { h ->
        ConfirmDialog(
            title = "حذف عقد الشبكة",
            message = "هل تريد حذف «${h.name}» (${h.mac})؟ ستُغلق الشبكة لهذا الجهاز.",
            confirmText = "حذف",
            danger = true,
            onConfirm = {
                model.deleteDhcpBinding(h.mac)
                toDelete = null
            },
            onDismiss = { toDelete = null }
        )
    }
    toUnbind?.let { b ->
        ConfirmDialog(
            title = "إلغاء الربط",
            message = "إلغاء ربط ${b.mac} بالعقد (${b.subscription_id})؟",
            confirmText = "إلغاء الربط",
            danger = true,
            onConfirm = {
                model.deleteDhcpBinding(b.mac)
                toUnbind = null
            },
            onDismiss = { toUnbind = null }
        )
    }
}

@Composable
private fun DhcpAddDialog(
    host: DhcpHost?,
    onDismiss: () -> Unit,
    onAdd: (name: String, mac: String, ip: String) -> Unit
) {
    // The fields start from host, or are empty when host is null as here; later changes to host do
    // not reset them because remember holds the first value.
    var name by remember { mutableStateOf(host?.name ?: "") }
    var mac by remember { mutableStateOf(host?.mac ?: "") }
    var ip by remember { mutableStateOf(host?.ip ?: "") }
    // Validity is recomputed on every keystroke; the name may be blank, but the MAC must normalize
    // to something non-blank and the trimmed IP must pass isIpv4.
    val macOk = FeatureSync.normalizeMac(mac).isNotBlank()
    val ipOk = FeatureSync.isIpv4(ip.trim())
    val valid = macOk && ipOk
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { if (valid) onAdd(name, mac, ip.trim()) },
                enabled = valid
            ) { Text("إضافة", fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
        title = { Text("إضافة عرض (عقد)", fontWeight = FontWeight.SemiBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ModernTextField(value = name, onValueChange = { name = it }, label = "اسم الجهاز (اختياري)")
                ModernTextField(
                    value = mac,
                    onValueChange = { mac = it },
                    label = "عنوان MAC — AA:BB:CC:DD:EE:FF"
                )
                ModernTextField(
                    value = ip,
                    onValueChange = { ip = it },
                    label = "العنوان الثابت — 192.168.1.50"
                )
            }
        }
    )
}

@Composable
private fun LoadingRow(message: String) {
    // Colours come from LocalPalette, so the row matches the theme of the page it is placed in.
    val p = LocalPalette.current
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), color = p.primary)
        Text(message, color = p.muted, fontSize = 13.sp)
    }
}
