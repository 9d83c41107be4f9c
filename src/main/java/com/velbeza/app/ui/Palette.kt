package com.velbeza.app.ui

import androidx.compose.ui.graphics.Color

// ── Palette: the UI colors for one theme mode, dark or light ──
data class Palette(
    val isDark: Boolean,
    val bgTop: Color,
    val bgBottom: Color,
    val card: Color,
    val elevated: Color,
    val text: Color,
    val muted: Color,
    val border: Color,
    val divider: Color,
    val primary: Color,
    val onPrimary: Color,
    val primaryContainer: Color,
    val red: Color,
    val green: Color,
    val amber: Color,
    val blue: Color,
    val purple: Color,
    val orange: Color,
    val mint: Color,
    val bannerBg: Color,
    val bannerText: Color,
    val heroStart: Color,
    val heroEnd: Color,
    val glow: Color
)
