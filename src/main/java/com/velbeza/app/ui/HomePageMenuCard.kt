/*
 * Renders one card of eight tappable rows inside a lazy list. Each row has an icon, a tint from
 * the shared palette, a title and a subtitle. Taps are not handled here: each row's lambda passes
 * an integer and an optional ToolRoute to the onNavigate callback that the caller supplies. The
 * only live data is the device list in the UiState holder, which is read during composition so
 * that the first row's count stays current.
 */
package com.velbeza.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.DataUsage
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Lan
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Home page card listing the router tools; each row navigates to its screen.
internal class HomePageMenuCard(
	private val palette: Palette,
	private val onNavigate: (Int, ToolRoute?) -> Unit,
	private val state: State<UiState>
) {
	/**
	 * Declared as an operator extension on LazyItemScope, so a caller inside a lazy list item
	 * block invokes the instance like a function, for example menuCard(). It cannot be called
	 * outside that scope.
	 */
	@Composable
	operator fun LazyItemScope.invoke() {
		AppCard {
			// Zero vertical padding adds no space, so row spacing comes entirely from MenuRow.
			Column(Modifier.padding(vertical = 0.dp)) {
				// Reading state.value here subscribes this composition to the state, so a device
				// list growing from 3 to 4 entries recomposes the row with the new count, and an
				// empty list shows 0. This is the only row that passes 2 with a null route; every
				// other row passes 3 with a specific ToolRoute.
				MenuRow(
					Icons.Rounded.Devices, palette.purple,
					"\u0627\u0644\u0623\u062c\u0647\u0632\u0629 \u0627\u0644\u0645\u062a\u0635\u0644\u0629",
					"${state.value.devices.size} \u062c\u0647\u0627\u0632 \u0639\u0644\u0649 \u0627\u0644\u0634\u0628\u0643\u0629"
				) { onNavigate(2, null) }
				// Dividers sit only between rows, never after the last one, and are inset 16dp
				// from both edges.
				HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = palette.border)
				MenuRow(
					Icons.Rounded.Wifi, palette.blue,
					"\u0627\u0644\u0648\u0627\u064a \u0641\u0627\u064a",
					"\u0627\u0633\u0645 \u0627\u0644\u0634\u0628\u0643\u0629 \u0648\u0627\u0644\u0628\u0627\u0633\u0648\u0631\u062f \u0648\u0627\u0644\u0625\u062e\u0641\u0627\u0621 \u0648QR"
				) { onNavigate(3, ToolRoute.Wifi) }
				HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = palette.border)
				MenuRow(
					Icons.Rounded.Router, palette.green,
					"\u0645\u0639\u0644\u0648\u0645\u0627\u062a \u0627\u0644\u062e\u0637",
					"\u0633\u0631\u0639\u0629 \u0627\u0644\u062e\u0637 \u0648SNR \u0648\u0627\u0644\u062a\u0648\u0647\u064a\u0646 \u0648\u0627\u0644\u0623\u062e\u0637\u0627\u0621"
				) { onNavigate(3, ToolRoute.Line) }
				HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = palette.border)
				MenuRow(
					Icons.Rounded.Dns, palette.primary,
					"DNS \u0648\u062d\u062c\u0628 \u0627\u0644\u0645\u0648\u0627\u0642\u0639",
					"\u0627\u062e\u062a\u064a\u0627\u0631\u0627\u062a \u062c\u0627\u0647\u0632\u0629 \u0628\u0636\u063a\u0637\u0629 \u0648\u0627\u062d\u062f\u0629"
				) { onNavigate(3, ToolRoute.DnsConfig) }
				HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = palette.border)
				MenuRow(
					Icons.Rounded.Lan, palette.blue,
					"\u0623\u062c\u0647\u0632\u0629 DHCP",
					"\u0627\u0644\u0639\u0646\u0627\u0648\u064a\u0646 \u0627\u0644\u0645\u0648\u0632\u0639\u0629 \u0648\u0627\u0644\u062b\u0627\u0628\u062a\u0629"
				) { onNavigate(3, ToolRoute.Dhcp) }
				HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = palette.border)
				MenuRow(
					Icons.Rounded.Block, palette.red,
					"\u062d\u0638\u0631 MAC",
					"\u0645\u0646\u0639 \u062c\u0647\u0627\u0632 \u0645\u0646 \u062f\u062e\u0648\u0644 \u0627\u0644\u0648\u0627\u064a \u0641\u0627\u064a"
				) { onNavigate(3, ToolRoute.MacFilter) }
				HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = palette.border)
				// Reuses the Wifi icon of the second row, so the two rows differ only in their
				// text and route.
				MenuRow(
					Icons.Rounded.Wifi, palette.blue,
					"\u0625\u0634\u0627\u0631\u0629 \u0627\u0644\u0648\u0627\u064a \u0641\u0627\u064a",
					"\u0642\u0648\u0629 \u0625\u0634\u0627\u0631\u0629 \u0627\u0644\u0634\u0628\u0643\u0629"
				) { onNavigate(3, ToolRoute.WifiSignal) }
				HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = palette.border)
				// This is the last row, so no divider follows it.
				MenuRow(
					Icons.Rounded.DataUsage, palette.orange,
					"\u0627\u0633\u062a\u0647\u0644\u0627\u0643 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a",
					"\u0645\u0627 \u0627\u0633\u062a\u0647\u0644\u0643\u0647 \u0647\u0627\u062a\u0641\u0643 \u0627\u0644\u064a\u0648\u0645 \u0648\u0627\u0644\u0623\u0633\u0628\u0648\u0639 \u0648\u0627\u0644\u0634\u0647\u0631"
				) { onNavigate(3, ToolRoute.DataUsage) }
			}
		}
	}
}
