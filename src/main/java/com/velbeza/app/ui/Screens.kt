/*
 * Exposes the current theme palette's colors as composable getters, and converts between minutes
 * of the day and "HH:MM" text.
 */
package com.velbeza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velbeza.app.data.RouterDevice
import com.velbeza.app.data.RouterSettings
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.text.font.FontWeight
import com.velbeza.app.data.ParentalRule
import com.velbeza.app.data.RuleSchedule
import kotlinx.coroutines.launch

/**
 * Each getter reads LocalPalette at call time, so it works only inside composition and follows
 * palette changes.
 */
internal val FbBlue: Color @Composable get() = LocalPalette.current.primary
private val FbCard: Color @Composable get() = LocalPalette.current.card
internal val fbText: Color @Composable get() = LocalPalette.current.text
internal val fbMuted: Color @Composable get() = LocalPalette.current.muted
internal val fbWarn: Color @Composable get() = LocalPalette.current.amber
internal val FbRed: Color @Composable get() = LocalPalette.current.red
internal val FbGreen: Color @Composable get() = LocalPalette.current.green
private val FbBorder: Color @Composable get() = LocalPalette.current.border
private val FbElevated: Color @Composable get() = LocalPalette.current.elevated
internal val FbOrange: Color @Composable get() = LocalPalette.current.orange

/**
 * For example, 125 becomes "02:05"; values of 1440 or more print hours above 23.
 */
internal fun fmtMinutes(min: Int): String = "%02d:%02d".format(min / 60, min % 60)

internal fun parseHHMM(s: String): Int? {
    val parts = s.trim().split(":")
    if (parts.size != 2) return null
    val h = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    // Out-of-range parts give null, so "24:00" is rejected while "7:5" is accepted as 425.
    if (h !in 0..23 || m !in 0..59) return null
    return h * 60 + m
}

/*
 * Compose screens for a router control app. Each page reads one state flow from RouterViewModel
 * through collectAsState, recomposes when it emits, and sends user actions back through calls on
 * the view model. The rules, online-devices and schedule pages are LazyColumns: a fixed set of
 * header items comes first, then one keyed row per entry in a state list. Settings is a scrolling
 * Column whose editable fields are local buffers seeded from state.settings. ToolsPage switches on
 * a ToolRoute to pick a sub-page and hands each one a back callback that returns to the grid. The
 * selected device and the schedule form fields live only in remembered composable state, never in
 * the view model.
 */

object Screens {

    @Composable
    fun RulesPage(vm: RouterViewModel) {
        // Delegating with by means every read of state inside the lambdas below sees the latest
        // emission, and a new emission recomposes the page.
        val state by vm.state.collectAsState()
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            item { rulesPageHeader() }
            item { rulesPageStatusCard(vm, state) }
            item { rulesPageBlockAllButton(vm) }
            item { rulesPageSectionTitle() }
            item { rulesPageHint() }
            // The loading row is only added while state.loading is true; the existing rules are
            // still listed under it during a refresh.
            if (state.loading) {
                item { rulesPageLoadingItem() }
            }
            val liveRules = state.rules
            // The index prefix keeps keys unique even when rule names repeat, which LazyColumn
            // requires: two rules named kids at positions 0 and 3 give 0_kids and 3_kids. Because
            // the index is part of the key, inserting a rule at the front changes every later key.
            items(liveRules.size, key = { i -> "${i}_" + liveRules[i].name }) { index ->
                rulesPageRuleItem(liveRules[index], vm)
            }
        }
    }

    @Composable
    fun OnlinePage(vm: RouterViewModel) {
        val state by vm.state.collectAsState()
        // A null value means no dialog is shown. The selection survives recomposition but is lost
        // when the page leaves composition, because it uses remember rather than rememberSaveable.
        val selected = remember { mutableStateOf<RouterDevice?>(null) }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            item { onlinePageHeader(vm, state) }
            item { onlinePageHint() }
            if (state.loading) {
                item { onlinePageLoadingItem() }
            }
            // The empty placeholder is tied to !state.loading, so it never appears together with
            // the loading row.
            if (state.devices.isEmpty() && !state.loading) {
                item { onlinePageEmptyItem() }
            }
            val devices = state.devices
            // Adding networkType keeps the same MAC on two network types as separate rows, and the
            // index prefix still guarantees uniqueness.
            items(devices.size, key = { i -> "${i}_" + devices[i].mac + "_" + devices[i].networkType }) { index ->
                onlinePageDeviceItem(devices[index], state, vm, selected.value, { selected.value = it })
            }
        }
        // Copying the selection into a local val lets the null check smart-cast selDev for the
        // dialog lambdas below.
        val selDev = selected.value
        if (selDev != null) {
            // The dialog is drawn outside the list. The dismiss, confirm and text callbacks all
            // write to selected, and writing null closes it.
            AlertDialog(
                onDismissRequest = { selected.value = null },
                confirmButton = { onlinePageConfirm { selected.value = it } },
                title = { onlinePageTitle(selDev) },
                text = { onlinePageText(selDev, state, vm) { selected.value = it } }
            )
        }
    }

    @Composable
    fun SchedulePage(vm: RouterViewModel, onBack: (() -> Unit)? = null) {
        val state by vm.state.collectAsState()
        // This runs only on first composition because remember has no key: later changes to the
        // rules list do not update it. If there are no rules, the name starts empty.
        val name = remember { mutableStateOf(state.rules.firstOrNull()?.name ?: "") }
        // The default window runs from 23:00 to 07:00, so it crosses midnight.
        val start = remember { mutableStateOf("23:00") }
        val end = remember { mutableStateOf("07:00") }
        val days = remember { mutableStateOf(127) }
        val enabled = remember { mutableStateOf(true) }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            item { schedulePageHeader(onBack) }
            item { schedulePageHint() }
            item { schedulePageRuleTitle() }
            item { schedulePageRulePicker(state, name.value) { name.value = it } }
            item { schedulePageTimeFields(start.value, { start.value = it }, end.value) { end.value = it } }
            item { schedulePageDaysTitle() }
            item { schedulePageDayChips(days.value) { days.value = it } }
            item { schedulePageEnabledSwitch(enabled.value) { enabled.value = it } }
            // The current form values are passed by value on each recomposition, so this item
            // always acts on the latest edits.
            item { schedulePageSaveButton(vm, name.value, start.value, end.value, days.value, enabled.value) }
            item { schedulePageSavedTitle() }
            val scheduleList = state.schedules
            // Schedule rows are keyed by index plus ruleName, so several schedules for one rule
            // still get distinct keys.
            items(scheduleList.size, key = { i -> "${i}_" + scheduleList[i].ruleName }) { index ->
                schedulePageScheduleItem(scheduleList[index], vm)
            }
        }
    }

    @Composable
    fun SettingsPage(vm: RouterViewModel, onBack: () -> Unit = {}) {
        val state by vm.state.collectAsState()
        // Keying remember on state.settings resets all five buffers whenever a settings object
        // that is not equal to the old one arrives, for example after a load or save. Any unsaved
        // edits are discarded at that point.
        val host = remember(state.settings) { mutableStateOf(state.settings.host) }
        val username = remember(state.settings) { mutableStateOf(state.settings.username) }
        val password = remember(state.settings) { mutableStateOf(state.settings.password) }
        val https = remember(state.settings) { mutableStateOf(state.settings.useHttps) }
        val script = remember(state.settings) { mutableStateOf(state.settings.parentalScript) }
        // The PIN buffer is not keyed to state. It always starts empty and is never prefilled from
        // stored data.
        val pin = remember { mutableStateOf("") }
        val scope = rememberCoroutineScope()
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            PageHeader("الإعدادات", "الروتر والمظهر والرقم السري")
            Spacer(Modifier.height(6.dp))
            SectionTitle("المظهر")
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Only these three strings select a chip; any other themeMode value leaves all
                // three chips unselected.
                val themeMode = state.themeMode
                FilterChip(selected = themeMode == "light", onClick = { vm.setThemeMode("light") }, label = { themeLightLabel() }, leadingIcon = { themeLightIcon() })
                FilterChip(selected = themeMode == "dark", onClick = { vm.setThemeMode("dark") }, label = { themeDarkLabel() }, leadingIcon = { themeDarkIcon() })
                FilterChip(selected = themeMode == "system", onClick = { vm.setThemeMode("system") }, label = { themeSystemLabel() }, leadingIcon = null)
            }
            Spacer(Modifier.height(10.dp))
            SectionTitle("إعدادات الروتر")
            Spacer(Modifier.height(6.dp))
            ModernTextField(value = host.value, onValueChange = { host.value = it }, label = "عنوان الروتر (مثال: 192.168.1.1)")
            Spacer(Modifier.height(6.dp))
            ModernTextField(value = username.value, onValueChange = { username.value = it }, label = "اسم المستخدم")
            Spacer(Modifier.height(6.dp))
            ModernTextField(value = password.value, onValueChange = { password.value = it }, label = "باسورد الأدمن", isPassword = true)
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Switch(checked = https.value, onCheckedChange = { https.value = it })
                Spacer(Modifier.width(8.dp))
                Text(text = "استخدم https بدل http (الافتراضي http للروتر ده)", color = fbText, fontSize = 13.sp)
            }
            Spacer(Modifier.height(6.dp))
            ModernTextField(value = script.value, onValueChange = { script.value = it }, label = "عنوان صفحة التحكم الأبوي (متقدم — سيبه فاضي لو مش عارفه)")
            Text(text = "العنوان المؤكد شغال تلقائيا — سيبه فاضي. الخانة دي للطوارئ بس لو السوفت اتغير.", color = fbMuted, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            NeonGradientButton("حفظ الإعدادات", Icons.Rounded.Save) {
                // Host, username and script are trimmed, but the password is saved exactly as
                // typed, so leading or trailing spaces in it are kept.
                vm.saveSettings(RouterSettings(host = host.value.trim(), username = username.value.trim(), password = password.value, useHttps = https.value, parentalScript = script.value.trim()))
            }
            Spacer(Modifier.height(10.dp))
            Text("الرقم السري للتطبيق", color = fbText, fontSize = 16.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // An edit is accepted only if it has at most four characters and all of them are
                // digits; otherwise it is ignored and the field keeps its old value. For example,
                // 12a and 12345 are both rejected. Char.isDigit also accepts other Unicode decimal
                // digits, such as Arabic-Indic ones.
                OutlinedTextField(value = pin.value, onValueChange = { txt ->
                    if (txt.length <= 4 && txt.all { it.isDigit() }) pin.value = txt
                }, modifier = Modifier.weight(1f), label = { pinFieldLabel() }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true)
                Button(onClick = {
                    if (pin.value.length == 4) {
                        // The save runs in the composition's coroutine scope, so it is cancelled
                        // if the settings page leaves composition before it finishes.
                        scope.launch { savePin(vm, pin) }
                    } else {
                        vm.setMessage("الـ PIN لازم يكون 4 أرقام")
                    }
                }) {
                    pinSaveButtonContent()
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(text = "تنبيه مهم: الموبايلات اللي مفعّلة الـ MAC العشوائي (Private MAC) ممكن تهرب من الحظر، لأن الروتر بيحظر بالماك. ثبّت الماك من إعدادات الواي فاي على جهاز العيال (Use device MAC).", color = fbWarn, fontSize = 13.sp)
            Text(text = "التطبيق بيشتغل على واي فاي البيت بس، والباسورد محفوظ على موبايلك بس ومبيتبعتش لأي حد.", color = fbMuted, fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
            SectionTitle("حول التطبيق")
            Spacer(Modifier.height(6.dp))
            // Tapping the about card calls onBack, which does nothing by default.
            AppCard(onClick = onBack) {
                settingsPageAbout(state)
            }
            Spacer(Modifier.height(6.dp))
        }
    }

    @Composable
    fun HomePage(vm: RouterViewModel, isDark: Boolean, onToggleTheme: () -> Unit, onNavigate: (Int, ToolRoute?) -> Unit) {
        val state by vm.state.collectAsState()
        // The palette comes from a composition local and is passed down to the tiles that need its
        // colors.
        val palette = LocalPalette.current
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            item { homePageHeader(isDark, onToggleTheme) }
            item { homePageHostCard(vm, state) }
            item { homePageSleepBanner(vm) }
            item { homePageQuickTiles(palette, onNavigate) }
            item { homePageRouterTitle() }
            item { homePageMenuCard(palette, onNavigate, state) }
            item { homePageOtherToolsTitle() }
            item { homePageOtherTools(palette, onNavigate) }
            item { homePageFooter() }
        }
    }

    @Composable
    internal fun QuickTile(modifier: Modifier, icon: ImageVector, color: Color, label: String, onClick: () -> Unit) {
        val palette = LocalPalette.current
        AppCard(modifier = modifier, onClick = onClick) {
            quickTileContent(icon, color, label, palette)
        }
    }

    // ───────── أدوات ─────────
    @Composable
    fun ToolsPage(vm: RouterViewModel, route: ToolRoute, onRouteChange: (ToolRoute) -> Unit) {
        // Keying remember on onRouteChange keeps the same back lambda across recompositions and
        // only rebuilds it when the callback changes. Calling it always routes to Grid.
        val back: () -> Unit = remember(onRouteChange) { { onRouteChange(ToolRoute.Grid) } }
        // The when covers every ToolRoute listed here. Navigation state stays with the caller
        // through onRouteChange, so this function holds no route state of its own.
        when (route) {
            ToolRoute.Grid -> ToolsScreens.Grid(onNavigate = onRouteChange)
            ToolRoute.Speed -> ToolsScreens.SpeedPage(onBack = back)
            ToolRoute.Ping -> ToolsScreens.PingPage(onBack = back)
            ToolRoute.Dns -> ToolsScreens.DnsPage(onBack = back)
            ToolRoute.WifiSignal -> ToolsScreens.WifiPage(onBack = back)
            ToolRoute.DataUsage -> ToolsScreens.DataUsagePage(onBack = back)
            // The schedule page is reused as a tool. Its form fields reset each time the route is
            // entered, because leaving the route removes it from composition.
            ToolRoute.Schedule -> SchedulePage(vm, onBack = back)
            ToolRoute.Wifi -> WifiPage(vm = vm, onBack = back)
            ToolRoute.Line -> LinePage(vm = vm, onBack = back)
            ToolRoute.Reboot -> RebootPage(vm = vm, onBack = back)
            ToolRoute.MacFilter -> MacFilterPage(vm = vm, onBack = back)
            ToolRoute.DnsConfig -> DnsConfigPage(vm = vm, onBack = back)
            ToolRoute.Dhcp -> DhcpPage(vm = vm, onBack = back)
            ToolRoute.About -> AboutPage(vm = vm, onBack = back)
        }
    }

    // ───────── القواعد ─────────
    @Composable
    private fun rulesPageHeader() {
        PageHeader("قواعد الحظر", "احظر أو افتح النت لكل جهاز")
    }

    // The card doubles as the refresh button: a tap logs in again and reloads rules and devices.
    @Composable
    private fun rulesPageStatusCard(vm: RouterViewModel, state: UiState) {
        AppCard(onClick = { vm.refreshAll() }) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconTile(Icons.Rounded.Refresh, FbBlue, 38.dp)
                Column(Modifier.weight(1f)) {
                    Text(if (state.connected) "متصل بالروتر" else "مش متصل", color = fbText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("${state.rules.count { it.enabled }} محظور من ${state.rules.size} — دوس للتحديث من الروتر", color = fbMuted, fontSize = 12.sp)
                }
            }
        }
    }

    @Composable
    private fun rulesPageBlockAllButton(vm: RouterViewModel) {
        NeonGradientButton("احظر الكل", Icons.Rounded.Block) { vm.blockAll() }
    }

    @Composable
    private fun rulesPageSectionTitle() {
        SectionTitle("القواعد")
    }

    @Composable
    private fun rulesPageHint() {
        Text("المفتاح بيحظر أو يفتح الجهاز على الروتر. \"غير مؤكد\" يعني الروتر ماردش، دوس إعادة المحاولة.", color = fbMuted, fontSize = 12.sp)
    }

    @Composable
    private fun rulesPageLoadingItem() {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(22.dp), color = FbBlue)
            Text("بكلم الروتر...", color = fbMuted, fontSize = 13.sp)
        }
    }

    /**
     * One rule: enabled means blocked, so the switch shows the blocked state and flips it on the
     * router. A blocked rule can be opened for a while, and a block the router never confirmed
     * can be sent again.
     */
    @Composable
    private fun rulesPageRuleItem(rule: ParentalRule, vm: RouterViewModel) {
        AppCard {
            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(rule.name, color = fbText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        if (rule.mac.isNotBlank()) Text(rule.mac, color = fbMuted, fontSize = 12.sp)
                    }
                    when {
                        rule.pendingSync -> StatusChip("غير مؤكد", fbWarn)
                        rule.enabled -> StatusChip("محظور", FbRed)
                        else -> StatusChip("مفتوح", FbGreen)
                    }
                    Switch(checked = rule.enabled, onCheckedChange = { vm.toggleRule(rule) })
                }
                if (rule.enabled) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        SmallTextButton("افتح 30 دقيقة") { vm.openTemporarily(rule, 30) }
                        SmallTextButton("افتح ساعة") { vm.openTemporarily(rule, 60) }
                        if (rule.pendingSync) SmallTextButton("إعادة المحاولة") { vm.retryBlock(rule) }
                    }
                }
            }
        }
    }

    // ───────── مين أونلاين ─────────
    @Composable
    private fun onlinePageHeader(vm: RouterViewModel, state: UiState) {
        PageHeader("مين أونلاين", "${state.devices.size} جهاز متصل دلوقتي", actionIcon = Icons.Rounded.Refresh, onAction = { vm.refreshAll() })
    }

    @Composable
    private fun onlinePageHint() {
        Text("دوس على أي جهاز عشان تحظره أو تفك حظره أو تربطه بقاعدة.", color = fbMuted, fontSize = 12.sp)
    }

    @Composable
    private fun onlinePageLoadingItem() = rulesPageLoadingItem()

    @Composable
    private fun onlinePageEmptyItem() {
        AppCard {
            Text("مفيش أجهزة لسه — دوس تحديث فوق.", color = fbMuted, fontSize = 13.sp, modifier = Modifier.padding(14.dp))
        }
    }

    // A device is blocked when an enabled rule carries its MAC.
    private fun blockingRule(device: RouterDevice, state: UiState): ParentalRule? =
        state.rules.find { it.mac.isNotBlank() && it.mac.equals(device.mac, true) }

    @Composable
    private fun onlinePageDeviceItem(device: RouterDevice, state: UiState, vm: RouterViewModel, selected: RouterDevice?, onSelect: (RouterDevice?) -> Unit) {
        val blocked = blockingRule(device, state)?.enabled == true
        AppCard(onClick = { onSelect(device) }) {
            DeviceRow(
                name = device.name.ifBlank { device.mac },
                sub = listOf(device.ip, device.mac, device.networkType).filter { it.isNotBlank() }.joinToString("  ·  "),
                icon = if (device.networkType.equals("LAN", true)) lucideEmoji(LucideIcons.Laptop) else "📱",
                highlight = selected == device,
                trailing = {
                    if (blocked) SmallTextButton("فك الحظر") { vm.unblockDevice(device) }
                    else SmallTextButton("حظر") { vm.blockDevice(device) }
                }
            )
        }
    }

    @Composable
    private fun onlinePageConfirm(onSelect: (RouterDevice?) -> Unit) {
        TextButton(onClick = { onSelect(null) }) { Text("إغلاق") }
    }

    @Composable
    private fun onlinePageTitle(device: RouterDevice) {
        Text(device.name.ifBlank { device.mac }, color = fbText, fontWeight = FontWeight.Bold)
    }

    /**
     * The device dialog: its details, block and unblock, and the rules that can be linked to its
     * MAC. Every action closes the dialog.
     */
    @Composable
    private fun onlinePageText(device: RouterDevice, state: UiState, vm: RouterViewModel, onSelect: (RouterDevice?) -> Unit) {
        val rule = blockingRule(device, state)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("MAC: ${device.mac}", color = fbText, fontSize = 13.sp)
            if (device.ip.isNotBlank()) Text("IP: ${device.ip}", color = fbText, fontSize = 13.sp)
            Text(
                when {
                    rule == null -> "مفيش قاعدة للجهاز ده"
                    rule.enabled -> "محظور بقاعدة ${rule.name}"
                    else -> "مفتوح — قاعدته ${rule.name}"
                },
                color = fbMuted, fontSize = 13.sp
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { vm.blockDevice(device); onSelect(null) }) { Text("حظر") }
                OutlinedButton(onClick = { vm.unblockDevice(device); onSelect(null) }) { Text("فك الحظر") }
            }
            val others = state.rules.filter { it != rule }
            if (others.isNotEmpty()) {
                Text("اربط قاعدة بالجهاز:", color = fbText, fontSize = 13.sp)
                others.forEach { r ->
                    SmallTextButton(r.name) { vm.linkRuleToMac(r.name, device.mac); onSelect(null) }
                }
            }
        }
    }

    // ───────── الجدولة ─────────
    @Composable
    private fun schedulePageHeader(onBack: (() -> Unit)?) {
        PageHeader("الجدولة", "حظر تلقائي في مواعيد ثابتة", onBack = onBack)
    }

    @Composable
    private fun schedulePageHint() {
        Text("اختار القاعدة والمعاد والأيام. القاعدة بتتحظر جوه المعاد وتتفتح براه، ولو البداية بعد النهاية المعاد بيعدي نص الليل.", color = fbMuted, fontSize = 12.sp)
    }

    @Composable
    private fun schedulePageRuleTitle() {
        SectionTitle("القاعدة")
    }

    @Composable
    private fun schedulePageRulePicker(state: UiState, name: String, onName: (String) -> Unit) {
        if (state.rules.isEmpty()) {
            Text("مفيش قواعد لسه — احظر جهاز الأول من صفحة الأجهزة.", color = fbWarn, fontSize = 13.sp)
            return
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            state.rules.forEach { r ->
                FilterChip(selected = r.name == name, onClick = { onName(r.name) }, label = { Text(r.name) })
            }
        }
    }

    @Composable
    private fun schedulePageTimeFields(start: String, onStart: (String) -> Unit, end: String, onEnd: (String) -> Unit) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) { ModernTextField(start, onStart, "من (HH:MM)") }
            Column(Modifier.weight(1f)) { ModernTextField(end, onEnd, "لحد (HH:MM)") }
        }
    }

    @Composable
    private fun schedulePageDaysTitle() {
        SectionTitle("الأيام")
    }

    // Saturday first: chip i toggles bit i of the mask, as RuleSchedule.daysMask reads it.
    private val dayNames = listOf("سبت", "أحد", "اتنين", "تلات", "أربع", "خميس", "جمعة")

    @Composable
    private fun schedulePageDayChips(days: Int, onDays: (Int) -> Unit) {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            dayNames.forEachIndexed { i, day ->
                val bit = 1 shl i
                FilterChip(selected = days and bit != 0, onClick = { onDays(days xor bit) }, label = { Text(day) })
            }
        }
    }

    @Composable
    private fun schedulePageEnabledSwitch(enabled: Boolean, onEnabled: (Boolean) -> Unit) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = enabled, onCheckedChange = onEnabled)
            Spacer(Modifier.width(8.dp))
            Text(if (enabled) "الجدولة شغالة" else "الجدولة واقفة", color = fbText, fontSize = 14.sp)
        }
    }

    @Composable
    private fun schedulePageSaveButton(vm: RouterViewModel, name: String, start: String, end: String, days: Int, enabled: Boolean) {
        PrimaryButton("حفظ الجدولة", Icons.Rounded.Save) {
            val s = parseHHMM(start)
            val e = parseHHMM(end)
            when {
                name.isBlank() -> vm.setMessage("اختار قاعدة الأول")
                s == null || e == null -> vm.setMessage("الوقت لازم يكون بالشكل HH:MM، مثلا 23:00")
                else -> vm.saveSchedule(RuleSchedule(ruleName = name, enabled = enabled, startMinutes = s, endMinutes = e, daysMask = days))
            }
        }
    }

    @Composable
    private fun schedulePageSavedTitle() {
        SectionTitle("الجدولات المحفوظة")
    }

    @Composable
    private fun LazyItemScope.schedulePageScheduleItem(schedule: RuleSchedule, vm: RouterViewModel) {
        with(ScheduleItemContent(listOf(schedule), vm)) { invoke(0) }
    }

    // ───────── الإعدادات ─────────
    @Composable
    private fun themeLightLabel() = Text("فاتح")

    @Composable
    private fun themeLightIcon() = Icon(Icons.Rounded.LightMode, null)

    @Composable
    private fun themeDarkLabel() = Text("غامق")

    @Composable
    private fun themeDarkIcon() = Icon(Icons.Rounded.DarkMode, null)

    @Composable
    private fun themeSystemLabel() = Text("زي الموبايل")

    @Composable
    private fun pinFieldLabel() = Text("رقم سري جديد (4 أرقام)")

    @Composable
    private fun pinSaveButtonContent() = Text("حفظ")

    @Composable
    private fun settingsPageAbout(state: UiState) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconTile(Icons.Rounded.Info, FbBlue, 38.dp)
            Column(Modifier.weight(1f)) {
                Text("التحكم في الروتر", color = fbText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text("الإصدار 1.16.2 (60) — دوس للتفاصيل والتحديثات", color = fbMuted, fontSize = 12.sp)
            }
            if (state.updateAvailable != null) StatusChip("تحديث جديد", FbGreen)
        }
    }

    // ───────── الرئيسية ─────────
    @Composable
    private fun LazyItemScope.homePageHeader(isDark: Boolean, onToggleTheme: () -> Unit) = HomePageHeader(isDark, onToggleTheme)

    @Composable
    private fun LazyItemScope.homePageHostCard(vm: RouterViewModel, state: UiState) = HomePageHostCard(vm, rememberUpdatedState(state))

    @Composable
    private fun LazyItemScope.homePageSleepBanner(vm: RouterViewModel) = HomePageSleepBanner(vm)

    @Composable
    private fun homePageQuickTiles(palette: Palette, onNavigate: (Int, ToolRoute?) -> Unit) = QuickTilesRow(palette, onNavigate)

    @Composable
    private fun homePageRouterTitle() = SectionTitle("الروتر")

    @Composable
    private fun LazyItemScope.homePageMenuCard(palette: Palette, onNavigate: (Int, ToolRoute?) -> Unit, state: UiState) {
        with(HomePageMenuCard(palette, onNavigate, rememberUpdatedState(state))) { invoke() }
    }

    @Composable
    private fun homePageOtherToolsTitle() = SectionTitle("أدوات تانية")

    // The tools the menu card above leaves out; the last row opens the whole tool grid.
    @Composable
    private fun homePageOtherTools(palette: Palette, onNavigate: (Int, ToolRoute?) -> Unit) {
        AppCard {
            MenuRow(Icons.Rounded.Schedule, palette.purple, "الجدولة", "حظر تلقائي في مواعيد ثابتة") { onNavigate(3, ToolRoute.Schedule) }
            HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = palette.border)
            MenuRow(Icons.Rounded.RestartAlt, palette.orange, "إعادة تشغيل الروتر", "من غير ما تقوم من مكانك") { onNavigate(3, ToolRoute.Reboot) }
            HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = palette.border)
            MenuRow(Icons.Rounded.Apps, palette.green, "كل الأدوات", "سرعة، Ping، أسرع DNS، وحول التطبيق") { onNavigate(3, ToolRoute.Grid) }
        }
    }

    @Composable
    private fun homePageFooter() {
        Text("التطبيق بيشتغل على واي فاي البيت بس.", color = fbMuted, fontSize = 12.sp, modifier = Modifier.padding(vertical = 6.dp))
    }

    @Composable
    private fun quickTileContent(icon: ImageVector, color: Color, label: String, palette: Palette) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            IconTile(icon, color, 36.dp)
            Text(label, color = palette.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
