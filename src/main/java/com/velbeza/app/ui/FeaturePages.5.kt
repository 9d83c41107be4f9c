/*
 * Renders a DNS settings screen in Compose and lets the user send a new primary and secondary DNS
 * server to the router through RouterViewModel. DnsConfigPage keeps two pieces of screen-local
 * state. One is the highlighted preset, which only drives the chip selection and the profile label
 * in the summary. The other is a flag that shows DnsCustomDialog. The dialog starts from the
 * servers in model.state, checks both fields with FeatureSync.isIpv4, and on confirm returns the
 * trimmed values; the page then hides the dialog and calls model.applyDns.
 */
package com.velbeza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velbeza.app.R
import com.velbeza.app.data.FeatureSync

// الصفحة الأساسية: تعرض خوادم DNS العامة المشهورة للاختيار، وتسمح بإدخال خوادم مخصصة يدوياً
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DnsConfigPage(model: RouterViewModel) {
    // حالة لوحة القيمة المختارة (أحد القيم المعروفة أو المخصص)
    var preset by remember { mutableStateOf(DnsPreset.CLOUDFLARE) }
    // هل فتحنا نافذة التعديل المخصص؟
    var showCustomDialog by remember { mutableStateOf(false) }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Widths above 840dp count as a tablet, and the column is then held between 620dp and
        // 760dp, so on a 1000dp screen it stays centred instead of stretching; on narrower screens
        // the modifier is empty.
        val isTablet = maxWidth > 840.dp
        val contentModifier = if (isTablet) Modifier.widthIn(max = 760.dp, min = 620.dp) else Modifier
        LazyColumn(
            contentPadding = PaddingValues(16.dp), // مسافة داخلية
            verticalArrangement = Arrangement.spacedBy(CardSpacing),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxSize()
        ) {
            // All cards sit in a single lazy item, so LazyColumn provides scrolling and padding
            // here rather than recycling of individual cards.
            item {
                Column(
                    modifier = contentModifier,
                    verticalArrangement = Arrangement.spacedBy(CardSpacing),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // عنوان الصفحة
                    Text(stringResource(R.string.dns_title), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.fillMaxWidth())

                    // ملخص الصفحة – الوضع الحالي
                    ModernCard(title = stringResource(R.string.dns_summary), icon = Icons.Default.Dns) {
                        Text(stringResource(R.string.dns_description), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // The profile label comes from the local preset, while both addresses come
                        // from the router state; when state is null each address shows as "-".
                        Text(stringResource(R.string.active_profile, preset.label, model.state?.dns1 ?: "-", model.state?.dns2 ?: "-"))
                    }

                    ModernCard(title = stringResource(R.string.select_safe), icon = Icons.Default.Security) {
                        Text(stringResource(R.string.dns_safe_description), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }

                    // Chips للخوادم الشهيرة
                    ModernCard(title = stringResource(R.string.popular_profiles)) {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(CardSpacing),
                            verticalArrangement = Arrangement.spacedBy(CardSpacing)
                        ) {
                            // Each DNS_PROFILES entry yields one chip, highlighted when its preset
                            // equals the local preset; picking a chip sends nothing to the router.
                            DNS_PROFILES.forEach { item ->
                                val selected = preset == item.preset
                                // الضغط يغيّر الاختيار فقط إذا لم يكن مختاراً
                                FilterChip(
                                    selected = selected,
                                    onClick = { if (!selected) preset = item.preset },
                                    label = { Text(item.label) }
                                )
                            }
                        }
                    }

                    ModernCard(title = stringResource(R.string.apply_safe_profile)) {
                        Text(stringResource(R.string.dns_apply_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // The button only opens the dialog, and nothing is applied until the
                        // dialog confirms; ROUTER_CONTROL_ENABLED decides whether it can be
                        // pressed at all.
                        Button(
                            onClick = { showCustomDialog = true },
                            enabled = ROUTER_CONTROL_ENABLED,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(stringResource(R.string.apply_custom_dns)) }
                    }
                }
            }
        }
    }

    if (showCustomDialog) {
        // A null state pre-fills both fields with empty text via orEmpty; onApply clears the flag
        // in the same click that calls applyDns, so the dialog always closes on confirm.
        DnsCustomDialog(
            primary = model.state?.dns1.orEmpty(),
            secondary = model.state?.dns2.orEmpty(),
            onDismiss = { showCustomDialog = false },
            onApply = { dns1, dns2 ->
                showCustomDialog = false
                model.applyDns(dns1, dns2)
            }
        )
    }
}

/**
 * Keeps the edited text in its own state and reports back only through the two callbacks, never
 * touching the model itself.
 */
@Composable
private fun DnsCustomDialog(
    primary: String,
    secondary: String,
    onDismiss: () -> Unit,
    onApply: (String, String) -> Unit
) {
    // remember has no key, so primary and secondary are read only when the dialog enters
    // composition; later router-state changes do not overwrite typing, and reopening the dialog
    // starts fresh.
    var dns1 by remember { mutableStateOf(primary) }
    var dns2 by remember { mutableStateOf(secondary) }
    // الخادم الأساسي مطلوب، والاحتياطي إما فارغ أو عنوان IPv4 صالح
    val valid = FeatureSync.isIpv4(dns1.trim()) && (dns2.isBlank() || FeatureSync.isIpv4(dns2.trim()))

    // Confirm is both disabled and guarded in onClick by valid. A dns1 with surrounding spaces
    // passes if its trimmed text passes isIpv4, and a dns2 of only spaces counts as blank and is
    // sent as an empty string.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { if (valid) onApply(dns1.trim(), dns2.trim()) },
                enabled = valid
            ) { Text("تطبيق") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
        title = { Text("DNS مخصص") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The fields write straight into dns1 and dns2, so valid is recomputed on every
                // keystroke.
                ModernTextField(dns1, { dns1 = it }, "خادم DNS الأساسي")
                ModernTextField(dns2, { dns2 = it }, "خادم DNS الاحتياطي (اختياري)")
            }
        }
    )
}
