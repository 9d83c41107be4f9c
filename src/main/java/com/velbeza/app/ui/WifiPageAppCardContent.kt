/*
 * Shows a card's Wi-Fi details as three labeled rows (link speed in Mbps, frequency in MHz with
 * its band, and signal strength in dBm), separated by inset dividers in the palette's border
 * color. All values come from the WifiInfo passed in.
 */
package com.velbeza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class WifiPageAppCardContent(private val info: ToolsScreens.WifiInfo, private val palette: Palette) {
    @Composable fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(vertical = 3.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ToolsScreens.InfoRow("سرعة الرابط", "${info.linkSpeedMbps} Mbps")
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = palette.border)
            // The band is chosen by a 4000 MHz cutoff, so 2437 shows "2437 MHz (2.4 GHz)" and 5180
            // shows "5180 MHz (5 GHz)".
            ToolsScreens.InfoRow("التردد", "${info.frequencyMhz} MHz (${if (info.frequencyMhz > 4000) "5 GHz" else "2.4 GHz"})")
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = palette.border)
            ToolsScreens.InfoRow("قوة الإشارة", "${info.rssi} dBm")
        }
    }
}
