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
import kotlinx.coroutines.launch

/**
 * Each getter reads LocalPalette at call time, so it works only inside composition and follows
 * palette changes.
 */
internal val FbBlue: Color @Composable get() = LocalPalette.current.primary
private val FbCard: Color @Composable get() = LocalPalette.current.card
internal val FbText: Color @Composable get() = LocalPalette.current.text
internal val FbMuted: Color @Composable get() = LocalPalette.current.muted
internal val FbWarn: Color @Composable get() = LocalPalette.current.amber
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
            item { rulesPageStaticItem1() }
            item { rulesPageItem1(vm, state) }
            item { rulesPageItem2(vm) }
            item { rulesPageStaticItem2() }
            item { rulesPageStaticItem3() }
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
            item { onlinePageItem1(vm, state) }
            item { onlinePageStaticItem1() }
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
                onlinePageItem2(devices[index], state, vm, selected.value, { selected.value = it })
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
            item { schedulePageStaticItem1() }
            item { schedulePageStaticItem2() }
            item { schedulePageItem4(state, name.value) { name.value = it } }
            item { schedulePageItem5(start.value, { start.value = it }, end.value) { end.value = it } }
            item { schedulePageStaticItem3() }
            item { schedulePageItem6(days.value) { days.value = it } }
            item { schedulePageItem7(enabled.value) { enabled.value = it } }
            // The current form values are passed by value on each recomposition, so this item
            // always acts on the latest edits.
            item { schedulePageItem8(vm, name.value, start.value, end.value, days.value, enabled.value) }
            item { schedulePageStaticItem4() }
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
                        scope.launch { vm.setPin(pin.value) }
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
    fun HomePage(vm: RouterViewModel, isDark: Boolean, onToggleTheme: () -> Unit, onNavigate: (Int, ToolRoute) -> Unit) {
        val state by vm.state.collectAsState()
        // The palette comes from a composition local and is passed down to the tiles that need its
        // colors.
        val palette = LocalPalette.current
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            item { homePageItem1(isDark, onToggleTheme) }
            item { homePageItem2(vm, state) }
            item { homePageItem3(vm) }
            item { homePageItem4(palette, onNavigate) }
            item { homePageStaticItem1() }
            item { homePageItem5(palette, onNavigate, state) }
            item { homePageStaticItem2() }
            item { homePageItem6(palette, onNavigate) }
            item { homePageStaticItem3() }
        }
    }

    @Composable
    private fun QuickTile(modifier: Modifier, icon: ImageVector, color: Color, label: String, onClick: () -> Unit) {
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
}
