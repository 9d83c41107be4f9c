/*
 * Renders the Wi-Fi settings screen from RouterViewModel state. It lists access points, edits an
 * AP, changes one AP's password or the page-level Wi-Fi password, and shares the first listed AP
 * as a QR code. WifiPage keeps three nullable WlanAp slots that decide which dialog is open. Each
 * dialog checks its own input and reports back through callbacks, and only WifiPage calls the view
 * model. wifiQrBitmap escapes the SSID and password with wifiQrEscape, builds a WIFI: payload,
 * draws it with ZXing into a Bitmap, and returns null if that fails.
 */
package com.velbeza.app.ui

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.createBitmap
import androidx.core.graphics.set
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.velbeza.app.data.WlanAp

// Only enabled APs are listed; when none is enabled, all APs are shown.
@Composable
fun WifiPage(vm: RouterViewModel, onBack: (() -> Unit)? = null) {
    // Reads go through state.value at each use rather than a destructured snapshot, so every
    // branch below sees the latest view-model state on recomposition.
    val state = vm.state.collectAsState()
    val palette = LocalPalette.current
    val clipboard = LocalClipboardManager.current
    // Each slot drives one dialog at the bottom of WifiPage. A non-null AP shows that dialog, and
    // setting the slot back to null closes it.
    var editAp by remember { mutableStateOf<WlanAp?>(null) }
    var passwordAp by remember { mutableStateOf<WlanAp?>(null) }
    var qrAp by remember { mutableStateOf<WlanAp?>(null) }
    // Seeded with the current password; re-synced whenever that value changes.
    var passwordInput by remember(state.value.wifiPassword) { mutableStateOf(state.value.wifiPassword) }
    // Only the page-level password field uses this toggle. ChangePasswordDialog keeps its own
    // flag.
    var showPassword by remember { mutableStateOf(false) }

    // Fetch the AP list once when opening the page if it isn't loaded yet.
    LaunchedEffect(Unit) {
        if (state.value.wlanAps.isEmpty()) vm.refreshWlan()
    }
    val allAps = state.value.wlanAps
    // With three APs of which one is enabled, aps holds that one AP and disabledCount is 2. With
    // none enabled, aps falls back to all three, and the footnote below stays hidden because
    // enabledAps is empty.
    val enabledAps = allAps.filter { it.enable }
    val aps = if (enabledAps.isEmpty()) allAps else enabledAps
    // Counts every disabled AP, even when the fallback above is already showing them, so the
    // footnote condition also checks enabledAps.
    val disabledCount = allAps.count { !it.enable }

    // The page scrolls as a whole, because the AP list has no fixed length and each card adds
    // several rows.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The subtitle takes the first listed AP's essid. A blank essid becomes null through
        // ifBlank, so the fallback text shows instead of an empty line.
        PageHeader(
            title = "الواي فاي",
            subtitle = aps.firstOrNull()?.essid?.ifBlank { null } ?: "إعدادات الشبكة من الروتر",
            onBack = onBack,
            actionIcon = Icons.Rounded.Refresh,
            onAction = { vm.refreshWlan() },
        )

        // The spinner depends only on wlanLoading, so it can appear above cards that are already
        // loaded while a refresh or apply is running.
        if (state.value.wlanLoading) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = palette.primary)
                Text("بقرا إعدادات الواي فاي من الروتر...", color = palette.muted, fontSize = 13.sp)
            }
        }

        // The empty-state card waits until loading ends, so it does not flash during the first
        // fetch started by the LaunchedEffect.
        if (aps.isEmpty() && !state.value.wlanLoading) {
            AppCard {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 5.dp)) {
                    Text(
                        "لسه مفيش بيانات واي فاي — دوس تحديث واتأكد إنك متصل بواي فاي البيت.",
                        color = palette.muted,
                        fontSize = 13.sp,
                    )
                }
            }
        }

        // Each card's lambdas capture that card's own ap. Copying also posts a confirmation
        // through vm.setMessage.
        aps.forEach { ap ->
            ApCard(
                ap = ap,
                onCopySsid = {
                    clipboard.setText(AnnotatedString(ap.essid))
                    vm.setMessage("اتنسخ اسم الشبكة")
                },
                onEdit = { editAp = ap },
                onChangePassword = { passwordAp = ap },
            )
        }

        if (disabledCount > 0 && enabledAps.isNotEmpty()) {
            Text(
                "فيه $disabledCount شبكة تانية مقفولة في الروتر (مش ظاهرة هنا).",
                color = palette.muted,
                fontSize = 12.sp,
            )
        }

        // A non-null currentWifiPassword means the view model holds a revealed password. Inside
        // the branch below, displayPassword is therefore always that revealed value and never the
        // typed input.
        val revealedPassword = state.value.currentWifiPassword
        val displayPassword = revealedPassword ?: passwordInput
        SectionTitle("كلمة مرور الواي فاي")
        AppCard {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 5.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // This block renders only when a revealed password exists. A blank value is shown
                // as a dash, but the copy button still copies the raw value.
                if (revealedPassword != null) {
                    Text(
                        "كلمة مرور الواي فاي الحالية:",
                        color = palette.muted,
                        fontSize = 12.sp,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = displayPassword.ifBlank { "—" },
                            color = palette.text,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.weight(1f),
                        )
                        IconButton(onClick = {
                            clipboard.setText(AnnotatedString(displayPassword))
                            vm.setMessage("اتنسخت كلمة المرور")
                        }) {
                            Icon(
                                imageVector = Icons.Rounded.ContentCopy,
                                contentDescription = "نسخ كلمة المرور",
                                tint = palette.primary,
                            )
                        }
                    }
                    HorizontalDivider()
                }
                // Edits update only local passwordInput. Nothing reaches the router until the
                // button below is pressed.
                PasswordField(
                    value = passwordInput,
                    onValueChange = { passwordInput = it },
                    label = "كلمة المرور (8 حروف على الأقل)",
                    visible = showPassword,
                    onToggleVisible = { showPassword = !showPassword },
                )
                // The page field checks only a minimum of 8 characters and passes the text to
                // vm.applyWlanPassword for the first listed AP exactly as typed. The trim and
                // 63-character checks exist only in ChangePasswordDialog.
                PrimaryButton(
                    text = "تغيير كلمة المرور",
                    icon = Icons.Rounded.Lock,
                    enabled = passwordInput.length >= 8,
                    onClick = {
                        aps.firstOrNull()?.let { vm.applyWlanPassword(it, passwordInput, updateStored = true) }
                            ?: vm.setMessage("دوس تحديث الأول عشان نقرا اسم الشبكة من الروتر")
                    },
                )
                Text(
                    "عرض الباسورد مرة واحدة: التطبيق هيشرح مشكلة جدار الحماية ويعرضه بشكل مؤقت لو ده يحصل.",
                    color = palette.muted,
                    fontSize = 11.sp,
                )
            }
        }

        // Share via QR: encodes the first listed AP so others can scan-to-join.
        AppCard(onClick = {
            if (aps.isEmpty()) {
                // The checks run in order: no listed AP first, then a blank stored wifiPassword.
                // The second check reads state, not the text field, so typing without applying
                // does not enable sharing.
                vm.setMessage("دوس تحديث الأول عشان نقرا اسم الشبكة من الروتر")
            } else if (state.value.wifiPassword.isBlank()) {
                vm.setMessage("اكتب باسورد الواي فاي الأول عشان نعمل كود QR")
            } else {
                // Always shares the first listed AP. When at least one AP is enabled, that is the
                // first enabled AP in list order.
                qrAp = aps.first()
            }
        }) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconTile(Icons.Rounded.QrCode2, palette.primary, 42)
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        "مشاركة بـ QR",
                        color = palette.text,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "امسح الكود للاتصال بالشبكة",
                        color = palette.muted,
                        fontSize = 12.sp,
                    )
                }
            }
        }

        // A small trailing gap so the last card does not sit flush against the bottom edge of the
        // scroll.
        Spacer(Modifier.height(2.dp))
    }

    // Save forwards to vm.applyWlan and closes the dialog at once, without waiting for the result.
    // While wlanLoading is true, applying disables Save.
    editAp?.let { ap ->
        EditApDialog(
            ap = ap,
            applying = state.value.wlanLoading,
            onDismiss = { editAp = null },
            onSave = { essid, hide, max, enable ->
                vm.applyWlan(ap, essid, hide, max, enable)
                editAp = null
            },
        )
    }

    // The last argument is true only when this AP has the same instId as the first listed AP. For
    // example, with aps [A(instId 1), B(instId 2)], changing A passes true and changing B passes
    // false.
    passwordAp?.let { ap ->
        ChangePasswordDialog(
            ap = ap,
            applying = state.value.wlanLoading,
            onDismiss = { passwordAp = null },
            onApply = { newPassword ->
                vm.applyWlanPassword(ap, newPassword, ap.instId == aps.firstOrNull()?.instId)
                passwordAp = null
            },
        )
    }

    // The QR uses the stored wifiPassword from state, which is the same value the share card
    // checked as non-blank before opening.
    qrAp?.let { ap ->
        QrDialog(
            ap = ap,
            password = state.value.wifiPassword,
            onDismiss = { qrAp = null },
        )
    }
}

/**
 * Shows one AP's summary and details, with Edit and Change Password actions. It stays stateless,
 * and all effects go through the three callbacks.
 */
@Composable
private fun ApCard(
    ap: WlanAp,
    onCopySsid: () -> Unit,
    onEdit: () -> Unit,
    onChangePassword: () -> Unit,
) {
    val palette = LocalPalette.current
    AppCard {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 5.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The icon and tint reflect ap.enable, so disabled APs appear muted in the
                // fallback case where all APs are listed.
                IconTile(
                    icon = if (ap.enable) Icons.Rounded.Wifi else Icons.Rounded.WifiOff,
                    tint = if (ap.enable) palette.blue else palette.muted,
                    size = 44,
                )
                Column(Modifier.weight(1f)) {
                    Text(
                        text = ap.essid.ifBlank { "(من غير اسم)" },
                        color = palette.text,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Joins alias, band and security and skips blanks, so values "A", "" and "B"
                    // give "A • B" with no doubled separator.
                    Text(
                        text = listOf(ap.alias, ap.band, ap.security)
                            .filter { it.isNotBlank() }
                            .joinToString(" • "),
                        color = palette.muted,
                        fontSize = 12.sp,
                    )
                }
                IconButton(onClick = onCopySsid) {
                    Icon(
                        imageVector = Icons.Rounded.ContentCopy,
                        contentDescription = "نسخ اسم الشبكة",
                        tint = palette.primary,
                    )
                }
            }
            InfoRow("اسم الشبكة (SSID)", ap.essid.ifBlank { "—" })
            InfoRow("شبكة مخفية", if (ap.hide) "نعم" else "لا")
            InfoRow("عدد الأجهزة المسموح", ap.maxUserNum.toString())
            InfoRow("حالة الشبكة", if (ap.enable) "شغالة" else "مقفولة")
            // radioOn is nullable, and this row appears only when it is known and the band has a
            // label. The null check lets the nested if use radioOn as a plain Boolean.
            if (ap.radioOn != null && ap.band.isNotBlank()) {
                InfoRow("راديو ${ap.band}", if (ap.radioOn) "شغال" else "مقفول")
            }
            PrimaryButton(
                text = "تعديل",
                icon = Icons.Rounded.Edit,
                onClick = onEdit,
            )
            PrimaryButton(
                text = "تغيير الباسورد",
                icon = Icons.Rounded.Lock,
                onClick = onChangePassword,
            )
        }
    }
}

/**
 * Edits a draft copy of the AP's name, hidden flag, user limit and enable flag. Nothing is sent
 * until Save passes validation.
 */
@Composable
private fun EditApDialog(
    ap: WlanAp,
    applying: Boolean,
    onDismiss: () -> Unit,
    onSave: (essid: String, hide: Boolean, maxUserNum: Int, enable: Boolean) -> Unit,
) {
    val palette = LocalPalette.current
    // The drafts are keyed on instId, so if the dialog recomposes with a different AP they reset
    // to that AP's values instead of carrying over.
    var essid by remember(ap.instId) { mutableStateOf(ap.essid) }
    var hide by remember(ap.instId) { mutableStateOf(ap.hide) }
    var maxUsers by remember(ap.instId) { mutableStateOf(ap.maxUserNum.toString()) }
    var enabled by remember(ap.instId) { mutableStateOf(ap.enable) }
    // toIntOrNull turns an empty or non-numeric draft into null, which makes the form invalid
    // instead of throwing.
    val max = maxUsers.toIntOrNull()
    // The length check counts the untrimmed essid that Save passes, so spaces around the name
    // count toward the 32 characters and are sent unchanged.
    val valid = essid.isNotBlank() && essid.length <= 32 && max != null && max in 1..64

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("تعديل ${ap.alias}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ModernTextField(
                    value = essid,
                    onValueChange = { essid = it },
                    label = "اسم الشبكة (SSID)",
                )
                ModernTextField(
                    value = maxUsers,
                    onValueChange = { if (it.length <= 2 && it.all(Char::isDigit)) maxUsers = it },
                    label = "عدد الأجهزة المسموح (1 - 64)",
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = hide, onCheckedChange = { hide = it })
                    Spacer(Modifier.width(8.dp))
                    Text("إخفاء الشبكة", color = palette.text)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = enabled, onCheckedChange = { enabled = it })
                    Spacer(Modifier.width(8.dp))
                    Text("تفعيل الشبكة", color = palette.text)
                }
                Text(
                    "تحذير: تغيير الاسم أو الإخفاء هيقطع اتصال كل الأجهزة لحظة، وهيرجعوا يتصلوا من جديد. ولو قفلت الشبكة دي وانت متصل بيها، هتفقد الاتصال بالروتر لحد ما تشغّلها من صفحة الروتر.",
                    color = palette.amber,
                    fontSize = 12.sp,
                )
                // One combined message covers both the name and count rules, because valid does
                // not record which one failed.
                if (!valid) Text("اتأكد من اسم الشبكة (مش فاضي، لحد 32 حرف) وعدد الأجهزة (1 - 64).", color = palette.red, fontSize = 12.sp)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { if (valid && max != null) onSave(essid, hide, max, enabled) },
                enabled = valid && !applying,
            ) { Text("حفظ") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
    )
}

/**
 * Collects a new passphrase twice and hands it to onApply only when both entries match and pass
 * the length and edge-space rules.
 */
@Composable
private fun ChangePasswordDialog(
    ap: WlanAp,
    applying: Boolean,
    onDismiss: () -> Unit,
    onApply: (newPassword: String) -> Unit,
) {
    val palette = LocalPalette.current
    // The two entries reset when the instId changes. The show flag is not keyed and is shared by
    // both fields.
    var newPass by remember(ap.instId) { mutableStateOf("") }
    var confirm by remember(ap.instId) { mutableStateOf("") }
    var show by remember { mutableStateOf(false) }

    // WPA passphrases are 8..63 chars; leading/trailing spaces are rejected so
    // the user doesn't lock themselves out of the network.
    val noEdgeSpace = newPass == newPass.trim() && confirm == confirm.trim()
    // Length counts UTF-16 chars. validPass is separate from the error text: with both fields
    // empty there is no error, but validPass is false, so Save stays disabled.
    val validPass = newPass.length in 8..63 && newPass == confirm && noEdgeSpace
    // Only the first matching rule is shown. "abc" with an empty confirm gives the length message.
    // "abcdefgh" against "abcdefgX" gives the mismatch message. An empty confirm never triggers
    // the mismatch message.
    val error = when {
        newPass.isEmpty() && confirm.isEmpty() -> null
        !noEdgeSpace -> "الباسورد بيبدأ أو بينتهي بمسافة — شيل المسافة عشان ما تقفلش على نفسك بره الشبكة."
        newPass.length !in 8..63 -> "الباسورد لازم يكون من 8 لـ 63 حرف."
        confirm.isNotEmpty() && newPass != confirm -> "الباسوردين مش زي بعض — اتأكد من الكتابة."
        else -> null
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("تغيير باسورد ${ap.essid.ifBlank { ap.alias }}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both fields share the show flag, so pressing either eye icon reveals or masks
                // both together.
                PasswordField(
                    value = newPass,
                    onValueChange = { newPass = it },
                    label = "الباسورد الجديد",
                    visible = show,
                    onToggleVisible = { show = !show },
                )
                PasswordField(
                    value = confirm,
                    onValueChange = { confirm = it },
                    label = "تأكيد الباسورد الجديد",
                    visible = show,
                    onToggleVisible = { show = !show },
                )
                if (error != null) Text(error, color = palette.red, fontSize = 12.sp)
                Text(
                    "تحذير: كل الأجهزة هتقطع وهتحتاج تتصل بالباسورد الجديد — وموبايلك نفسه هيقطع، اتصل بالشبكة من جديد بالباسورد الجديد.",
                    color = palette.amber,
                    fontSize = 12.sp,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { if (validPass) onApply(newPass) },
                enabled = validPass && !applying,
            ) { Text("حفظ الباسورد") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
    )
}

/**
 * A single-line themed text field whose masking is set by the caller. The page and
 * ChangePasswordDialog both use it, each with its own visibility flag.
 */
@Composable
private fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    visible: Boolean,
    onToggleVisible: () -> Unit,
) {
    val palette = LocalPalette.current
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label, fontSize = 12.sp) },
        trailingIcon = {
            IconButton(onClick = onToggleVisible) {
                // The icon shows the action a tap will take: VisibilityOff while the text is
                // visible, Visibility while it is masked.
                Icon(
                    imageVector = if (visible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                    contentDescription = null,
                    tint = palette.primary,
                )
            }
        },
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = palette.text,
            unfocusedTextColor = palette.text,
            focusedContainerColor = palette.elevated,
            unfocusedContainerColor = palette.elevated,
            focusedBorderColor = palette.primary,
            unfocusedBorderColor = palette.border,
            focusedLabelColor = palette.primary,
            unfocusedLabelColor = palette.muted,
        ),
    )
}

/**
 * Shows a scan-to-join QR for one AP, or an error text when the bitmap could not be built.
 */
@Composable
private fun QrDialog(
    ap: WlanAp,
    password: String,
    onDismiss: () -> Unit,
) {
    val palette = LocalPalette.current
    // Encode the QR once and reuse it across recompositions instead of
    // re-encoding on every frame.
    val qrBitmap = remember(ap.essid, ap.security, password) { wifiQrBitmap(ap, password) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("مشاركة ${ap.essid}") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A null bitmap means wifiQrBitmap caught an exception. The dialog then shows an
                // error but keeps the close button.
                if (qrBitmap != null) {
                    // The white background and inner padding give the code a light margin, so it
                    // stays scannable on a dark palette.
                    Image(
                        bitmap = qrBitmap.asImageBitmap(),
                        contentDescription = "QR الاتصال بالواي فاي",
                        modifier = Modifier
                            .size(240.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color.White)
                            .padding(12.dp),
                    )
                } else {
                    Text(
                        "معرفناش نعمل كود QR — اتأكد من اسم الشبكة والباسورد.",
                        color = palette.red,
                        fontSize = 13.sp,
                    )
                }
                Text(
                    "امسح الكود بكاميرا الموبايل للاتصال بالشبكة على طول.",
                    color = palette.muted,
                    fontSize = 12.sp,
                )
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("إغلاق") } },
    )
}

// WIFI: payload per the de-facto scan format. Escape the SSID/password chars
// that have special meaning inside the payload (\ , ; : ").
private fun wifiQrEscape(value: String): String = buildString {
    // Each special character gets its own backslash, including the backslash itself. For example,
    // a;b becomes a\;b, and a\b becomes a\\b.
    for (c in value) {
        if (c == '\\' || c == ';' || c == ',' || c == ':' || c == '"') append('\\')
        append(c)
    }
}

/**
 * Builds the join payload for one AP and renders it to a black-and-white Bitmap. It returns null
 * on any failure instead of throwing into composition.
 */
private fun wifiQrBitmap(ap: WlanAp, password: String): Bitmap? {
    val security = ap.security
    // A security label that starts with this prefix produces an open-network payload with T:nopass
    // and no P field. Every other label, whatever its text, produces T:WPA with the escaped
    // password.
    val open = security.startsWith("مفتوحة")
    val payload = if (open) {
        "WIFI:T:nopass;S:${wifiQrEscape(ap.essid)};;"
    } else {
        "WIFI:T:WPA;S:${wifiQrEscape(ap.essid)};P:${wifiQrEscape(password)};;"
    }
    return try {
        // Requests a 512×512 matrix. The bitmap is then sized from the matrix width and height
        // that come back, not from this constant.
        val size = 512
        val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size)
        val bitmap = createBitmap(matrix.width, matrix.height)
        // Writes every pixel one at a time: 512×512 gives 262,144 writes, with set modules black
        // and all others white.
        for (x in 0 until matrix.width) {
            for (y in 0 until matrix.height) {
                bitmap[x, y] = if (matrix[x, y]) AndroidColor.BLACK else AndroidColor.WHITE
            }
        }
        bitmap
    } catch (e: Exception) {
        null
    }
}
