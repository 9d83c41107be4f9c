/*
 * Draws a row of four equal-width shortcut tiles. Each tile calls onNavigate with a tab index and
 * an optional ToolRoute, and the caller does the navigation.
 */
package com.velbeza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun QuickTilesRow(palette: Palette, onNavigate: (Int, ToolRoute?) -> Unit) {
    // Each tile has weight(1f), so after the 6 dp gaps the rest of the width is split evenly and
    // each tile gets a quarter.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Screens.QuickTile(Modifier.weight(1f), Icons.Rounded.Shield, palette.red, "القواعد") { onNavigate(1, null) }
        Screens.QuickTile(Modifier.weight(1f), Icons.Rounded.Devices, palette.purple, "الأجهزة") { onNavigate(2, null) }
        // Wifi and Speed both use index 3 and differ only by route, while the first two tiles pass
        // null for the route.
        Screens.QuickTile(Modifier.weight(1f), Icons.Rounded.Wifi, palette.blue, "الواي فاي") { onNavigate(3, ToolRoute.Wifi) }
        Screens.QuickTile(Modifier.weight(1f), Icons.Rounded.Speed, palette.green, "السرعة") { onNavigate(3, ToolRoute.Speed) }
    }
}
