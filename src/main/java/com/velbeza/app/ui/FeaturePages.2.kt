/*
 * Renders the MAC filter screen from the view model's state flow and sends every change back
 * through view-model calls, never editing the rules locally. The first composition fetches data
 * only if none has been loaded yet, and the header button always refetches. Policy changes and
 * rule deletions are staged in local state and run only after the user confirms a dialog. New
 * rules come from a separate add dialog, whose name and MAC values are passed to the view model.
 */
package com.velbeza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import com.velbeza.app.data.FeatureSync
import com.velbeza.app.data.MacRule

// Part of the FeaturePages file: the MAC filter page. It shows the header, the
// loading and empty states, the policy card with its rule list, the add-device
// dialog, and the confirm dialogs for changing the policy and deleting a rule.
@Composable
fun MacFilterPage(vm: RouterViewModel, onBack: (() -> Unit)? = null) {
    // Reading state through collectAsState recomposes the page whenever the view model emits, so
    // loading flags, the fetched policy and the rule list stay current.
    val state by vm.state.collectAsState(); val p = LocalPalette.current
    val mf = state.macFetch
    // This holds the policy group picked by a chip ("Disabled", "Deny" or "Allow"). Null means no
    // confirm dialog is open.
    var confirm by remember { mutableStateOf<String?>(null) }
    var showAdd by remember { mutableStateOf(false) }
    // This holds the rule waiting for delete confirmation. A non-null value is what opens the
    // delete dialog at the bottom of the page.
    var delRule by remember { mutableStateOf<MacRule?>(null) }
    // The effect is keyed on Unit, so it runs once when the page enters composition. The null
    // check keeps data that was already fetched instead of loading it again each time the page
    // opens.
    LaunchedEffect(Unit) { if (state.macFetch == null) vm.refreshMac() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        PageHeader("حظر MAC", "حظر على مستوى الواي فاي نفسه", onBack, icon = Icons.Rounded.Refresh) { vm.refreshMac() }
        // The loading row does not depend on mf, so during a refresh it shows above the old data
        // that is still on screen.
        if (state.macLoading) LoadingRow("بقرا إعدادات حظر MAC من الروتر...")
        if (mf == null && !state.macLoading) EmptyCard("لسه مفيش بيانات — دوس تحديث واتأكد إنك متصل بواي فاي البيت.")
        if (mf != null) {
            // mainPolicy may give null. The title then uses the fallback network name, and the
            // label and chips are given an empty policy string.
            val policy = FeatureSync.mainPolicy(mf)
            SectionTitle("سياسة الحظر — ${policy?.alias ?: "الشبكة الرئيسية"}")
            AppCard { Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconTile(Icons.Rounded.Block, p.red, 40.dp); Column(Modifier.weight(1f)) {
                        Text(FeatureSync.policyLabel(policy?.policy.orEmpty()), color = p.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("القائمة فيها ${mf.rules.size} جهاز", color = p.muted, fontSize = 12.sp)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // A chip counts as selected when policyGroup maps the raw policy to its group
                    // name. Tapping any chip, even the selected one, only stages the change in
                    // confirm.
                    PolicyChip(Modifier.weight(1f), "مقفول", FeatureSync.policyGroup(policy?.policy.orEmpty()) == "Disabled") { confirm = "Disabled" }
                    PolicyChip(Modifier.weight(1f), "حظر القائمة", FeatureSync.policyGroup(policy?.policy.orEmpty()) == "Deny") { confirm = "Deny" }
                    PolicyChip(Modifier.weight(1f), "سماح للقائمة فقط", FeatureSync.policyGroup(policy?.policy.orEmpty()) == "Allow") { confirm = "Allow" }
                }
                Text("حظر القائمة: اللي في القائمة ما يدخلش الواي فاي. سماح للقائمة فقط: محدش يدخل غير اللي في القائمة — خد بالك ما تقفلش على نفسك.", color = p.muted, fontSize = 11.sp)
            } }
            SectionTitle("قائمة الأجهزة")
            if (mf.rules.isEmpty()) EmptyCard("القائمة فاضية — ضيف جهاز بعنوان MAC بتاعه.") else AppCard { mf.rules.forEachIndexed { i, r ->
                Row(Modifier.padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The icon is chosen from the rule's match field, ignoring case. For example,
                    // "PHONE-1" gets the phone icon and any other value gets the generic device
                    // icon.
                    IconTile(if (r.match.lowercase().startsWith("phone")) Icons.Rounded.PhoneAndroid else Icons.Rounded.Devices, p.mint, 34.dp)
                    // A null or blank name shows the generic device title, and the MAC is always
                    // shown underneath it.
                    Column(Modifier.weight(1f)) { Text(r.name?.ifBlank { null } ?: "جهاز", color = p.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold); Text(r.mac, color = p.muted, fontSize = 11.sp) }
                    IconButton(onClick = { delRule = r }) { Icon(Icons.Outlined.Delete, null, tint = p.red) }
                }
                // Dividers go only between rows. With 3 rules, dividers follow indices 0 and 1,
                // and none follows the last row.
                if (i < mf.rules.lastIndex) HorizontalDivider(color = p.border)
            } }
            PrimaryButton("ضيف جهاز للقائمة", Icons.Rounded.Add) { showAdd = true }
        }
        Spacer(Modifier.height(2.dp))
    }
    confirm?.let { m ->
        val label = when (m) { "Deny" -> "حظر القائمة"; "Allow" -> "سماح للقائمة فقط"; else -> "إيقاف حظر MAC" }
        // confirm is cleared before applyMacPolicy runs, so the dialog closes on the same tap that
        // sends the policy.
        AlertDialog(onDismissRequest = { confirm = null }, confirmButton = { TextButton(onClick = { confirm = null; vm.applyMacPolicy(m) }) { Text("تأكيد") } }, dismissButton = { TextButton(onClick = { confirm = null }) { Text("إلغاء") } }, title = { Text("تفعيل «$label»؟") },
            text = { Text(when (m) { "Allow" -> "تحذير: لو جهازك مش في القائمة هتتقفل بره الشبكة ومش هتعرف تدخل على الروتر من الواي فاي. متأكد؟"; "Deny" -> "الأجهزة اللي في القائمة هتتمنع من دخول الواي فاي فورًا. متأكد؟"; else -> "حظر MAC هيتقفل وكل الأجهزة تقدر تدخل بالباسورد. متأكد؟" }) })
    }
    // The first lambda only closes the dialog. The second closes it and passes the entered name
    // and MAC to addMacRule.
    if (showAdd) MacAddDialog({ showAdd = false }) { n, m -> showAdd = false; vm.addMacRule(n, m) }
    // The dialog names the rule, or shows its MAC when the name is blank. confirm is cleared
    // before deleteMacRule runs.
    delRule?.let { r -> AlertDialog(onDismissRequest = { delRule = null }, confirmButton = { TextButton(onClick = { delRule = null; vm.deleteMacRule(r) }) { Text("مسح") } }, dismissButton = { TextButton(onClick = { delRule = null }) { Text("إلغاء") } }, title = { Text("مسح من القائمة؟") }, text = { Text("هيتمسح ${r.name.ifBlank { r.mac }} من قائمة حظر MAC.") }) }
}
