/*
 * The floating bottom bar of the app's five tabs, and the device count drawn as plain text inside
 * its badge, callable only inside a Row through its RowScope receiver.
 */
package com.velbeza.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Widgets
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the device-count badge in the floating navigation bar
@Composable
internal fun RowScope.FloatingNavBadgeContent(deviceCount: Int) {
    // Any Int, zero or negative included, is shown as-is in 10sp text.
    Text(deviceCount.toString(), fontSize = 10.sp)
}

// The tabs in AppShell's order: 0 home, 1 rules, 2 online, 3 tools, 4 settings.
private val navTabs = listOf(
    "الرئيسية" to Icons.Rounded.Home,
    "القواعد" to Icons.Rounded.Shield,
    "الأجهزة" to Icons.Rounded.Devices,
    "الأدوات" to Icons.Rounded.Widgets,
    "الإعدادات" to Icons.Rounded.Settings,
)

/**
 * Marks tab as selected and reports the index of a tapped item; the devices tab carries the
 * device count as a badge.
 */
@Composable
fun FloatingNav(tab: Int, deviceCount: Int, onSelect: (Int) -> Unit) {
    val p = LocalPalette.current
    Card(
        modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 14.dp, vertical = 8.dp),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = p.card),
        border = BorderStroke(1.dp, p.border)
    ) {
        NavigationBar(containerColor = Color.Transparent, tonalElevation = 0.dp, windowInsets = WindowInsets(0)) {
            navTabs.forEachIndexed { i, (label, icon) ->
                NavigationBarItem(
                    selected = tab == i,
                    onClick = { onSelect(i) },
                    icon = {
                        if (i == 2) BadgedBox(badge = { Badge { FloatingNavBadgeContent(deviceCount) } }) { Icon(icon, null) }
                        else Icon(icon, null)
                    },
                    label = { Text(label, fontSize = 11.sp) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = p.primary, selectedTextColor = p.primary, indicatorColor = p.primaryContainer,
                        unselectedIconColor = p.muted, unselectedTextColor = p.muted
                    )
                )
            }
        }
    }
}
