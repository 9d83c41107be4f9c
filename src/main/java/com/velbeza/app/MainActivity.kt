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
                        p = palette, pin = pinUnlocked, vm = viewModel,
                        darkMode = darkMode, uiState = uiState,
                    )
                }
            }
        }
    }
}
