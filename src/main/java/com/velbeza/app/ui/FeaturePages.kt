/*
 * Builds the router's reboot, MAC filter, DNS and DHCP pages. Each reads the state flow of
 * RouterViewModel and changes the router only through view-model calls; local Compose state holds
 * only what the user is editing, such as an open dialog or typed fields, until it is sent.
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
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.LaunchedEffect
import com.velbeza.app.data.FeatureSync
import com.velbeza.app.data.MacRule
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.res.stringResource
import com.velbeza.app.R
import androidx.compose.foundation.layout.Box
import com.velbeza.app.data.DhcpBinding
import com.velbeza.app.data.DhcpHost
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock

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

/*
 * Renders the MAC filter screen from the view model's state flow and sends every change back
 * through view-model calls, never editing the rules locally. The first composition fetches data
 * only if none has been loaded yet, and the header button always refetches. Policy changes and
 * rule deletions are staged in local state and run only after the user confirms a dialog. New
 * rules come from a separate add dialog, whose name and MAC values are passed to the view model.
 */

// The MAC filter page. It shows the header, the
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
        PageHeader("حظر MAC", "حظر على مستوى الواي فاي نفسه", onBack, actionIcon = Icons.Rounded.Refresh) { vm.refreshMac() }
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

/*
 * Provides two private Compose building blocks for feature pages: a dialog that collects an
 * optional device name and a MAC address for a new MAC rule, and a chip that can be shown as
 * selected, styled from the current palette. The dialog keeps both fields in remembered state and
 * recomputes validity from the MAC text on every recomposition. It hands the entered strings to
 * its caller through onAdd and leaves closing to the caller through onDismiss.
 */

@Composable
private fun MacAddDialog(onDismiss: () -> Unit, onAdd: (String, String) -> Unit) {
    // Both fields start empty and survive recomposition through remember, so the confirm button
    // stays disabled until a MAC is typed.
    val nameState = remember { mutableStateOf("") }
    val macState = remember { mutableStateOf("") }
    // The add button is only enabled once the entered MAC normalizes to something usable
    val valid = FeatureSync.normalizeMac(macState.value).isNotBlank()

    // The confirm click checks valid again on top of the enabled flag. It passes the MAC exactly
    // as typed, not its normalized form.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { if (valid) onAdd(nameState.value, macState.value) },
                enabled = valid
            ) { Text("إضافة") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("إلغاء") }
        },
        title = { Text("إضافة قاعدة MAC") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ModernTextField(nameState.value, { nameState.value = it }, "اسم الجهاز (اختياري)")
                ModernTextField(macState.value, { macState.value = it }, "عنوان MAC — AA:BB:CC:DD:EE:FF")
                Text(
                    "هتلاقي عنوان MAC في صفحة الأجهزة المتصلة أو أجهزة DHCP.",
                    fontSize = 11.sp
                )
            }
        }
    )
}

@Composable
private fun PolicyChip(
    modifier: Modifier,
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Selection switches fill, border and text color together: primary fill and border with
    // onPrimary text when selected, and elevated fill, palette border and normal text otherwise.
    val palette = LocalPalette.current
    // The clip comes before background and clickable, so both the fill and the touch ripple follow
    // the 14dp rounded shape.
    Row(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) palette.primary else palette.elevated)
            .border(1.dp, if (selected) palette.primary else palette.border, RoundedCornerShape(14.dp))
            .clickable { onClick() }
            .padding(horizontal = 6.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            color = if (selected) palette.onPrimary else palette.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/*
 * Shows and changes the router's DNS servers, driven entirely by the state flow of
 * RouterViewModel. On first composition it asks the view model to fetch DNS settings if none are
 * held yet. It then shows the current server pair, the DNS_PRESETS list checked against it, and an
 * entry for custom servers. Tapping a preset that isn't active stores it in local state, which
 * opens a confirmation dialog that calls applyDns. The custom entry toggles a separate dialog,
 * prefilled with the current servers, which also reports back through applyDns.
 */

@Composable
fun DnsConfigPage(vm: RouterViewModel, onBack: (() -> Unit)? = null) {
    // collectAsState recomposes the page whenever the view model publishes new state, so the
    // loading flag and the fetched info shown here always come from the same snapshot.
    val state by vm.state.collectAsState()
    val palette = LocalPalette.current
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
                            Text(activePreset?.let { "${it.blocks} • ${it.server1}" } ?: "${info.server1} • ${info.server2}", color = palette.muted, fontSize = 11.sp)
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

/**
 * Keeps the edited text in its own state and reports back only through the two callbacks, never
 * touching the model itself.
 */
@Composable
private fun DnsCustomDialog(
    primary: String,
    secondary: String,
    onDismiss: () -> Unit,
    onApply: (String, String) -> Unit
) {
    // remember has no key, so primary and secondary are read only when the dialog enters
    // composition; later router-state changes do not overwrite typing, and reopening the dialog
    // starts fresh.
    var dns1 by remember { mutableStateOf(primary) }
    var dns2 by remember { mutableStateOf(secondary) }
    // الخادم الأساسي مطلوب، والاحتياطي إما فارغ أو عنوان IPv4 صالح
    val valid = FeatureSync.isIpv4(dns1.trim()) && (dns2.isBlank() || FeatureSync.isIpv4(dns2.trim()))

    // Confirm is both disabled and guarded in onClick by valid. A dns1 with surrounding spaces
    // passes if its trimmed text passes isIpv4, and a dns2 of only spaces counts as blank and is
    // sent as an empty string.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { if (valid) onApply(dns1.trim(), dns2.trim()) },
                enabled = valid
            ) { Text("تطبيق") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
        title = { Text("DNS مخصص") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The fields write straight into dns1 and dns2, so valid is recomputed on every
                // keystroke.
                ModernTextField(dns1, { dns1 = it }, "خادم DNS الأساسي")
                ModernTextField(dns2, { dns2 = it }, "خادم DNS الاحتياطي (اختياري)")
            }
        }
    )
}

/*
 * Renders the router's DHCP screen from the view model's state and forwards every user action back
 * to that view model. On first show it starts a fetch if no result is cached. It then draws the
 * server settings, the leased hosts and the fixed bindings from state.dhcpFetch. Remembered local
 * state drives two dialogs: showAdd with editHost opens the add dialog, whose result goes to
 * vm.addDhcpBinding. deleteBinding holds the binding that is waiting for confirmation before
 * vm.deleteDhcpBinding is called.
 */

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
            onAdd = { name, mac, ip -> showAdd = false; vm.addDhcpBinding(name, mac, ip) }
        )
    }
    // Confirm copies the binding, clears deleteBinding to close the dialog, then deletes the copy;
    // dismissing or declining only clears it, and the message falls back to the MAC when the name
    // is blank.
    deleteBinding?.let { b ->
        AlertDialog(
            onDismissRequest = { deleteBinding = null },
            confirmButton = {
                TextButton(onClick = { deleteBinding = null; vm.deleteDhcpBinding(b) }) { Text("امسح") }
            },
            dismissButton = { TextButton(onClick = { deleteBinding = null }) { Text("لا") } },
            title = { Text("تمسح الحجز؟") },
            text = { Text("هيتمسح تثبيت ${b.ip} لـ ${b.name.ifBlank { b.mac }} — الجهاز هيرجع ياخد عنوان متغير.") }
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

/*
 * Private Compose helpers and a formatter for feature pages: a muted placeholder card, a
 * label/value row and a lease-duration label. The composables read their colors from LocalPalette,
 * so they must be called under a provider of that palette.
 */

/**
 * Wraps a single muted line of text in AppCard, for sections with nothing to list.
 */
@Composable
private fun EmptyCard(text: String) {
    val p = LocalPalette.current
    AppCard {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(text, color = p.muted, fontSize = 13.sp)
        }
    }
}

@Composable
internal fun InfoRow(label: String, value: String) {
    val p = LocalPalette.current
    // SpaceBetween pushes the label to the start edge and the value to the end edge across the
    // full width.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween,
        modifier = Modifier.fillMaxWidth()) {
        Text(label, color = p.muted, fontSize = 12.sp)
        Text(value, color = p.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Formats a lease duration in its largest whole unit (days, hours, minutes or seconds).
private fun leaseLabel(secs: Long): String = when {
    // Integer division drops the remainder, so 90000 seconds shows as 1 day.
    secs >= 86400 -> "${secs / 86400} يوم"
    secs >= 3600 -> "${secs / 3600} ساعة"
    secs >= 60 -> "${secs / 60} دقيقة"
    else -> "$secs ثانية"
}
