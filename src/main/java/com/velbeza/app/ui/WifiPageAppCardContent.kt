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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.sp

class WifiPageAppCardContent(private val info: ToolsScreens.WifiInfo, private val palette: Palette) {
    @Composable fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(vertical = 3.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            InfoRow("سرعة الرابط", "${info.linkSpeedMbps} Mbps")
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = palette.border)
            // The band is chosen by a 4000 MHz cutoff, so 2437 shows "2437 MHz (2.4 GHz)" and 5180
            // shows "5180 MHz (5 GHz)".
            InfoRow("التردد", "${info.frequencyMhz} MHz (${if (info.frequencyMhz > 4000) "5 GHz" else "2.4 GHz"})")
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = palette.border)
            InfoRow("قوة الإشارة", "${info.rssi} dBm")
        }
    }
}

/*
 * Renders the body of the Wi-Fi password card: a hint line, a password field and, in one mode, a
 * save button. Everything hinges on whether routerPassword is null. When it is known, the field is
 * read-only and only shows or copies it. When it is null, typing writes to pwInput and a save
 * button stores it through the model. The caller owns the visibility state in pwVisible. Copy and
 * save both report through model.setMessage.
 */

/**
 * shownPassword is displayed and copied exactly as passed, while typing only updates pwInput, so
 * the caller must derive shownPassword from pwInput for edits to appear. uiState.wifiPassword is
 * the saved value that the input is compared against.
 */
@Composable
internal fun ColumnScope.WifiPasswordCardContent(
    routerPassword: String?,
    palette: Palette,
    shownPassword: String,
    pwInput: MutableState<String>,
    model: RouterViewModel,
    pwVisible: MutableState<Boolean>,
    clipboard: ClipboardManager,
    uiState: State<UiState>,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // The hint text switches on the same null check that decides whether the field is
        // editable, so both always describe the same mode.
        Text(
            text = if (routerPassword != null) {
                "ده الباسورد الحالي من الروتر نفسه — دوس العين عشان تشوفه، أو انسخه، ومشاركة QR شغالة بيه على طول."
            } else {
                "التطبيق ما قدرش يقرا الباسورد الحالي من الروتر المرة دي، فاكتبه مرة واحدة هنا عشان مشاركة QR — هيتحفظ على موبايلك بس ومش هيتبعت لأي حد. ولو غيّرت الباسورد من زرار «تغيير الباسورد» في كارت الشبكة، هيتحدّث هنا لوحده."
            },
            color = palette.muted,
            fontSize = 12.sp,
        )
        // This is recomputed on every recomposition, so flipping pwVisible swaps masking at once.
        // Masking changes only how the text is drawn, never the value itself.
        val transformation: VisualTransformation = if (pwVisible.value) {
            VisualTransformation.None
        } else {
            PasswordVisualTransformation()
        }
        val colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = palette.text,
            unfocusedTextColor = palette.text,
            focusedContainerColor = palette.elevated,
            unfocusedContainerColor = palette.elevated,
            focusedBorderColor = palette.primary,
            unfocusedBorderColor = palette.border,
            focusedLabelColor = palette.primary,
            unfocusedLabelColor = palette.muted,
        )
        // readOnly and the guard in onValueChange both block edits when the router's password is
        // known. The guard also drops any change that still arrives.
        OutlinedTextField(
            value = shownPassword,
            // Typing only counts when the router's own password couldn't be read
            onValueChange = {
                if (routerPassword == null) {
                    pwInput.value = it
                }
            },
            modifier = Modifier
                .fillMaxWidth(),
            readOnly = routerPassword != null,
            label = {
                Text(if (routerPassword != null) "الباسورد الحالي" else "الباسورد")
            },
            trailingIcon = {
                Row {
                    // The icon shows VisibilityOff while the text is visible, so it pictures what
                    // a tap will do.
                    IconButton(onClick = { pwVisible.value = !pwVisible.value }) {
                        Icon(
                            imageVector = if (pwVisible.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                            contentDescription = null,
                            tint = palette.muted,
                        )
                    }
                    // The copied text is shownPassword regardless of masking, so the clipboard
                    // receives the plain password even while the field shows dots.
                    IconButton(
                        onClick = {
                            clipboard.setText(AnnotatedString(shownPassword))
                            model.setMessage("اتنسخ الباسورد")
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.ContentCopy,
                            contentDescription = null,
                            tint = palette.muted,
                        )
                    }
                }
            },
            visualTransformation = transformation,
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            colors = colors,
        )
        if (routerPassword == null) {
            // The save button appears only when the input differs from the stored value. For
            // example, after saving "abc123", wifiPassword equals pwInput, so the button hides
            // until the text is edited again.
            if (pwInput.value != uiState.value.wifiPassword) {
                // isBlank disables the button for empty or whitespace-only input, so "   " can
                // never be saved.
                PrimaryButton(
                    text = "حفظ الباسورد على الموبايل",
                    icon = Icons.Rounded.Visibility,
                    enabled = !pwInput.value.isBlank(),
                    onClick = {
                        model.saveWifiPassword(pwInput.value)
                        model.setMessage("اتحفظ الباسورد على موبايلك — جاهز لمشاركة QR")
                    },
                )
            }
        }
    }
}
