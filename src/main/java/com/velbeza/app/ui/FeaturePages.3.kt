/*
 * Provides two private Compose building blocks for feature pages: a dialog that collects an
 * optional device name and a MAC address for a new MAC rule, and a chip that can be shown as
 * selected, styled from the current palette. The dialog keeps both fields in remembered state and
 * recomputes validity from the MAC text on every recomposition. It hands the entered strings to
 * its caller through onAdd and leaves closing to the caller through onDismiss.
 */
package com.velbeza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velbeza.app.data.FeatureSync

@Composable
private fun MacAddDialog(onDismiss: () -> Unit, onAdd: (String, String) -> Unit) {
    // Both fields start empty and survive recomposition through remember, so the confirm button
    // stays disabled until a MAC is typed.
    val nameState = remember { mutableStateOf("") }
    val macState = remember { mutableStateOf("") }
    // The add button is only enabled once the entered MAC normalizes to something usable
    val valid = FeatureSync.normalizeMac(readDialogMac(macState)).isNotBlank()

    // The confirm click checks valid again on top of the enabled flag. It passes the MAC exactly
    // as typed, not its normalized form.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { if (valid) onAdd(readDialogName(nameState), readDialogMac(macState)) },
                enabled = valid
            ) { Text("إضافة") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("إلغاء") }
        },
        title = { Text("إضافة قاعدة MAC") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ModernTextField(readDialogName(nameState), { nameState.value = it }, "اسم الجهاز (اختياري)")
                ModernTextField(readDialogMac(macState), { macState.value = it }, "عنوان MAC — AA:BB:CC:DD:EE:FF")
                Text(
                    "هتلاقي عنوان MAC في صفحة الأجهزة المتصلة أو أجهزة DHCP.",
                    fontSize = 11.sp
                )
            }
        }
    )
}

/**
 * Reading the state value during composition subscribes the dialog to edits, which is what keeps
 * valid current.
 */
private fun readDialogName(state: MutableState<String>): String = state.value

private fun readDialogMac(state: MutableState<String>): String = state.value

@Composable
private fun PolicyChip(
    modifier: androidx.compose.ui.Modifier,
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Selection switches fill, border and text color together: primary fill and border with
    // onPrimary text when selected, and elevated fill, palette border and normal text otherwise.
    val palette = LocalPalette.current
    // The clip comes before background and clickable, so both the fill and the touch ripple follow
    // the 14dp rounded shape.
    Row(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) palette.primary else palette.elevated)
            .border(1.dp, if (selected) palette.primary else palette.border, RoundedCornerShape(14.dp))
            .clickable { onClick() }
            .padding(horizontal = 6.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            color = if (selected) palette.onPrimary else palette.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
