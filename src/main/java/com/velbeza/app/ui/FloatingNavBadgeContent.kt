/*
 * Draws the device count as plain text, callable only inside a Row through its RowScope receiver.
 */
package com.velbeza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Content of the device-count badge in the floating navigation bar
@Composable
internal fun RowScope.FloatingNavBadgeContent(deviceCount: Int) {
    // Any Int, zero or negative included, is shown as-is in 10sp text.
    Text(deviceCount.toString(), fontSize = 10.sp)
}
