/*
 * Builds the activity's whole Compose UI from one RouterViewModel whose state flow drives every
 * recomposition. Each state emission decides dark or light mode, picks the matching palette and
 * feeds that palette to the tree two ways: through LocalPalette and as a Material color scheme. A
 * side effect keeps system bar icons readable against the chosen palette, and MainScreen renders
 * everything under right-to-left layout.
 */
package com.velbeza.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.velbeza.app.ui.LocalPalette
import com.velbeza.app.ui.RouterViewModel
import com.velbeza.app.ui.darkPalette
import com.velbeza.app.ui.lightPalette
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velbeza.app.ui.FloatingNav
import com.velbeza.app.ui.Palette
import com.velbeza.app.ui.UiState
import com.velbeza.app.ui.Screens
import com.velbeza.app.ui.ToolRoute
import com.velbeza.app.ui.UpdateAvailableDialog
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the status and navigation bars, so the icon contrast set in the
        // side effect below decides whether those icons stay visible.
        enableEdgeToEdge()
        setContent {
            // viewModel() returns the instance scoped to this activity, so the state survives
            // configuration changes such as rotation.
            val viewModel: RouterViewModel = viewModel()
            // Each new value from the state flow triggers recomposition, so a theme change re-runs
            // the palette choice below.
            val uiState by viewModel.state.collectAsState()
            val pinUnlocked = uiState.pinUnlocked

            // Explicit "light"/"dark" picks that palette; any other value
            // follows the OS dark-mode setting.
            val themeMode = uiState.themeMode
            // isSystemInDarkTheme is read during composition, so the follow-the-OS case updates
            // when the OS setting changes.
            val darkMode = when (themeMode) {
                "light" -> false
                "dark" -> true
                else -> isSystemInDarkTheme() // follow the OS
            }

            val palette = if (darkMode) darkPalette else lightPalette
            val view = LocalView.current

            // Tint the system bars to match the active palette.
            SideEffect {
                val controller = WindowCompat.getInsetsController(window, view)
                // Light appearance means dark icons, so dark mode (true) sets false and gets light
                // icons on a dark background.
                controller.isAppearanceLightStatusBars = !darkMode
                controller.isAppearanceLightNavigationBars = !darkMode
            }

            // The whole UI is laid out right-to-left.
            CompositionLocalProvider(
                LocalLayoutDirection provides LayoutDirection.Rtl,
                LocalPalette provides palette
            ) {
                // Both branches map the same palette fields; the base scheme only supplies
                // defaults for roles not set here.
                MaterialTheme(
                    colorScheme = if (darkMode) {
                        darkColorScheme(
                            primary = palette.primary,
                            onPrimary = palette.onPrimary,
                            secondary = palette.blue,
                            background = palette.bgBottom,
                            onBackground = palette.text,
                            surface = palette.card,
                            onSurface = palette.text,
                        )
                    } else {
                        lightColorScheme(
                            primary = palette.primary,
                            onPrimary = palette.onPrimary,
                            secondary = palette.blue,
                            background = palette.bgBottom,
                            onBackground = palette.text,
                            surface = palette.card,
                            onSurface = palette.text,
                        )
                    }
                ) {
                    // MainScreen gets the palette and state directly, alongside the LocalPalette
                    // value provided above.
                    MainScreen(
                        p = palette, pinUnlocked = pinUnlocked, vm = viewModel,
                        darkMode = darkMode, uiState = uiState,
                    )
                }
            }
        }
    }
}

/*
 * Gates the app behind a four-digit PIN, then hosts its tabbed shell. PinScreen either stores a
 * first PIN or checks an entered one through RouterViewModel. It throttles wrong guesses with a
 * lockout held only in memory and calls onUnlock on success. AppShell collects the view model's
 * state to drive an update dialog, a message banner and the bottom navigation. It picks a page
 * from a tab index plus a tool route, and routes back presses so an open tool returns to the tool
 * grid before a tab returns to home.
 */

/**
 * The whole screen on the palette's background: the PIN gate until this view model is unlocked,
 * then the app shell.
 */
@Composable
fun MainScreen(p: Palette, pinUnlocked: Boolean, vm: RouterViewModel, darkMode: Boolean, uiState: UiState) {
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(p.bgTop, p.bgBottom)))) {
        if (pinUnlocked) AppShell(vm, darkMode) else PinScreen(vm) { vm.markPinUnlocked() }
    }
}

/**
 * Calls onUnlock only after a new PIN is saved or an entered PIN passes model.checkPin.
 */
@Composable
private fun PinScreen(model: RouterViewModel, onUnlock: () -> Unit) {
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Stays false until the effect below has asked the model, so the first frames show the entry
    // wording even on a first run.
    var isSetup by remember { mutableStateOf(false) }
    var failures by remember { mutableIntStateOf(0) }
    // Epoch milliseconds before which the button refuses to check a PIN; 0 means no lockout.
    var lockedUntil by remember { mutableLongStateOf(0L) }
    // Runs once when the screen enters composition; if no PIN is stored, the screen switches to
    // setup mode.
    LaunchedEffect(Unit) { isSetup = !model.isPinSet() }
    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding().imePadding().padding(24.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.size(84.dp).clip(CircleShape)
                .background(Brush.linearGradient(listOf(p.heroStart, p.heroEnd))),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Rounded.Lock, null, tint = Color.White, modifier = Modifier.size(40.dp))
        }
        Spacer(Modifier.height(18.dp))
        Text(
            if (isSetup) "عيّن رقم سري للتطبيق" else "اكتب الرقم السري",
            color = p.text, fontSize = 24.sp, fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "4 أرقام — عشان العيال ما يفتحوش التطبيق ويفكّوا الحظر بنفسهم",
            color = p.muted, fontSize = 14.sp, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(20.dp))
        // An edit that would exceed 4 characters or add a non-digit is dropped whole, so pasting
        // "12a4" keeps the old value. An empty string passes the all-digits test, so the field can
        // still be cleared.
        OutlinedTextField(
            value = pin,
            onValueChange = { v -> if (v.length <= 4 && v.all { it.isDigit() }) pin = v },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("الرقم السري") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = p.text, unfocusedTextColor = p.text,
                focusedContainerColor = p.card, unfocusedContainerColor = p.card,
                focusedBorderColor = p.primary, unfocusedBorderColor = p.border,
                focusedLabelColor = p.primary, unfocusedLabelColor = p.muted
            )
        )
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(error ?: "", color = p.red)
        }
        Spacer(Modifier.height(16.dp))
        Button(
            modifier = Modifier.fillMaxWidth().height(54.dp),
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(containerColor = p.primary, contentColor = p.onPrimary),
            onClick = {
                val now = System.currentTimeMillis()
                if (now < lockedUntil) {
                    // This is checked before the length rule, so during a lockout every input only
                    // gets this message. The integer division plus one rounds up: 12,400 ms left
                    // shows 13 seconds, and 400 ms shows 1 rather than 0.
                    error = "محاولات غلط كتير — استنى ${(lockedUntil - now) / 1000 + 1} ثانية"
                    return@Button
                }
                if (pin.length != 4) { error = "الرقم السري لازم يكون 4 أرقام"; return@Button }
                scope.launch {
                    // In setup mode the first four-digit entry is saved as is, with no
                    // confirmation, and unlocks straight away.
                    if (isSetup) {
                        model.setPin(pin)
                        onUnlock()
                    } else if (model.checkPin(pin)) {
                        onUnlock()
                    } else {
                        // The field is emptied after each miss, so the next guess starts from
                        // scratch.
                        failures++
                        pin = ""
                        // بعد ٥ محاولات غلط يتقفل الإدخال 30 ثانية
                        if (failures >= 5) {
                            // Resetting the count means every further five misses trigger a new
                            // block; misses six to nine only show the retry message.
                            failures = 0
                            // Reads the clock again because this runs in the coroutine after
                            // checkPin has returned.
                            lockedUntil = System.currentTimeMillis() + 30_000
                            error = "٥ محاولات غلط — التطبيق مقفول 30 ثانية"
                        } else error = "الرقم غلط — حاول تاني"
                    }
                }
            }
        ) {
            Text(if (isSetup) "حفظ وفتح" else "فتح", fontWeight = FontWeight.Bold, fontSize = 16.sp)
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "لو نسيت الرقم: امسح بيانات التطبيق من إعدادات الموبايل (هيتمسح معاها إعدادات الروتر المحفوظة).",
            color = p.muted, fontSize = 12.sp, textAlign = TextAlign.Center
        )
    }
}

/**
 * Main UI after unlock; dark decides which mode the home page's theme toggle writes.
 */
@Composable
private fun AppShell(model: RouterViewModel, dark: Boolean) {
    val p = LocalPalette.current
    val st by model.state.collectAsState()
    // Tab indices are 1 rules, 2 online, 3 tools and 4 settings; 0 and any other value show home.
    var tab by remember { mutableIntStateOf(0) }
    // Kept across tab switches, so leaving the tools tab and coming back reopens the same tool.
    var toolRoute by remember { mutableStateOf(ToolRoute.Grid) }
    LaunchedEffect(Unit) { model.checkUpdateOnOpen() }

    // The dialog stays up for as long as state carries a release; both callbacks only notify the
    // view model.
    if (st.updateAvailable != null) {
        UpdateAvailableDialog(
            info = st.updateAvailable!!,
            onDownload = { model.clearUpdateDialog() },
            onLater = { model.dismissUpdate() }
        )
    }
    // رجوع الأندرويد: من أداة مفتوحة يرجع لشبكة الأدوات، ومن أي تبويب تاني يرجع للرئيسية
    BackHandler(enabled = tab == 3 && toolRoute != ToolRoute.Grid) { toolRoute = ToolRoute.Grid }
    // The two handlers never overlap. With tab 3 and an open tool, only the first runs. With tab 3
    // on the grid, or tabs 1, 2 or 4, this one sends the user home. On tab 0 neither is enabled,
    // so back falls through to the system.
    BackHandler(enabled = tab != 0 && !(tab == 3 && toolRoute != ToolRoute.Grid)) { tab = 0 }

    // The bar gets the current tab and the device count; choosing an item sets tab.
    Scaffold(
        bottomBar = { FloatingNav(tab, st.devices.size) { tab = it } },
        containerColor = Color.Transparent
    ) { inner ->
        Column(
            modifier = Modifier.fillMaxSize().padding(inner).imePadding().padding(horizontal = 14.dp).padding(top = 6.dp)
        ) {
            // The banner shows only while message is non-null and pushes the page down by its
            // height plus 6 dp.
            if (st.message != null) {
                Card(
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = p.bannerBg)
                ) {
                    Text(st.message ?: "", modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp), color = p.bannerText, fontSize = 13.sp)
                }
                Spacer(Modifier.height(6.dp))
            }
            when (tab) {
                1 -> Screens.RulesPage(model)
                2 -> Screens.OnlinePage(model)
                // ToolsPage shares toolRoute with the back handler through this setter.
                3 -> Screens.ToolsPage(model, toolRoute) { toolRoute = it }
                // The settings callback opens the tools tab directly on the About route.
                4 -> Screens.SettingsPage(model) { tab = 3; toolRoute = ToolRoute.About }
                else -> Screens.HomePage(model, dark, { model.setThemeMode(if (dark) "light" else "dark") }) { i, route ->
                    tab = i
                    // A null route leaves whichever tool was last open in the tools tab.
                    if (route != null) toolRoute = route
                }
            }
        }
    }
}
