/*
 * The two palettes the app switches between, and the composition local that hands the active one
 * to every page. MainActivity picks lightPalette or darkPalette from the theme mode and provides
 * it through LocalPalette; pages read LocalPalette.current for their colours.
 */
package com.velbeza.app.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

val lightPalette = Palette(
    isDark = false,
    bgTop = Color(0xFFF5F8FD),
    bgBottom = Color(0xFFEAF0F8),
    card = Color(0xFFFFFFFF),
    elevated = Color(0xFFF1F5F9),
    text = Color(0xFF0F172A),
    muted = Color(0xFF5B6B82),
    border = Color(0xFFE2E8F0),
    divider = Color(0xFFEDF1F6),
    primary = Color(0xFF2563EB),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFDBEAFE),
    red = Color(0xFFDC2626),
    green = Color(0xFF16A34A),
    amber = Color(0xFFB45309),
    blue = Color(0xFF0284C7),
    purple = Color(0xFF7C3AED),
    orange = Color(0xFFEA580C),
    mint = Color(0xFF0D9488),
    bannerBg = Color(0xFFDBEAFE),
    bannerText = Color(0xFF1E3A8A),
    heroStart = Color(0xFF2563EB),
    heroEnd = Color(0xFF0EA5E9),
    glow = Color(0x552563EB)
)

// Text and accents are light enough to read on the dark cards; the window starts from the same
// navy as the launch background (rc_window_bg).
val darkPalette = Palette(
    isDark = true,
    bgTop = Color(0xFF0B1220),
    bgBottom = Color(0xFF111A2E),
    card = Color(0xFF18233A),
    elevated = Color(0xFF1F2C47),
    text = Color(0xFFF1F5F9),
    muted = Color(0xFF94A3B8),
    border = Color(0xFF2A3A57),
    divider = Color(0xFF24324D),
    primary = Color(0xFF3B82F6),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFF1E3A5F),
    red = Color(0xFFF87171),
    green = Color(0xFF34D399),
    amber = Color(0xFFFBBF24),
    blue = Color(0xFF38BDF8),
    purple = Color(0xFFA78BFA),
    orange = Color(0xFFFB923C),
    mint = Color(0xFF2DD4BF),
    bannerBg = Color(0xFF1E3A5F),
    bannerText = Color(0xFFE0F2FE),
    heroStart = Color(0xFF1D4ED8),
    heroEnd = Color(0xFF0E7490),
    glow = Color(0x663B82F6)
)

// The light palette is only the default for a tree that nobody provided a palette to.
val LocalPalette = staticCompositionLocalOf { lightPalette }
