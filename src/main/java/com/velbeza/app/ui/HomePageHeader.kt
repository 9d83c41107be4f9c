/*
 * Draws the home page title row with a theme button.
 */
package com.velbeza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.HomePageHeader(dark: Boolean, onToggleTheme: () -> Unit) {
    // The icon shows the mode a tap switches to: dark shows the light icon and light shows the
    // dark one.
    PageHeader("البيت", "التحكم في الروتر", actionIcon = if (dark) Icons.Rounded.LightMode else Icons.Rounded.DarkMode, onAction = onToggleTheme)
}
