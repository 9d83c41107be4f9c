/*
 * Draws the muted "later" label meant to sit inside a button's row content, coloured from the
 * given palette.
 */
package com.velbeza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LaterButtonContent(
    private val palette: Palette,
) {

@Composable
fun RowScope.LaterButton() {
    Text("لاحقًا", color = palette.muted)
}

}
