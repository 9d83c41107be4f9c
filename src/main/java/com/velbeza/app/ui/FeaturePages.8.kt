/*
 * Private Compose helpers and a formatter for feature pages: a muted placeholder card, a
 * label/value row and a lease-duration label. The composables read their colors from LocalPalette,
 * so they must be called under a provider of that palette.
 */
package com.velbeza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Wraps a single muted line of text in AppCard, for sections with nothing to list.
 */
@Composable
private fun EmptyCard(text: String) {
    val p = LocalPalette.current
    AppCard {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(text, color = p.muted, fontSize = 13.sp)
        }
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    val p = LocalPalette.current
    // SpaceBetween pushes the label to the start edge and the value to the end edge across the
    // full width.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween,
        modifier = Modifier.fillMaxWidth()) {
        Text(label, color = p.muted, fontSize = 12.sp)
        Text(value, color = p.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Formats a lease duration in its largest whole unit (days, hours, minutes or seconds).
private fun leaseLabel(secs: Long): String = when {
    // Integer division drops the remainder, so 90000 seconds shows as 1 day.
    secs >= 86400 -> "${secs / 86400} يوم"
    secs >= 3600 -> "${secs / 3600} ساعة"
    secs >= 60 -> "${secs / 60} دقيقة"
    else -> "$secs ثانية"
}
