/*
 * Exposes the current theme palette's colors as composable getters, and converts between minutes
 * of the day and "HH:MM" text.
 */
package com.velbeza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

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
