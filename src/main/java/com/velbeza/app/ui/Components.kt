/*
 * Shared building blocks of every page: the page header, section titles, rounded cards, text
 * fields, buttons, icon tiles, chips, menu and device rows, and the home page's router card and
 * sleep banner. Each reads its colours from LocalPalette, so it follows the active theme, and lays
 * out right to left like the rest of the app.
 */
package com.velbeza.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Title and subtitle of a page. The back arrow shows only when onBack is given, and the action
 * button only when both actionIcon and onAction are given.
 */
@Composable
fun PageHeader(
    title: String,
    subtitle: String,
    onBack: (() -> Unit)? = null,
    actionIcon: ImageVector? = null,
    onAction: (() -> Unit)? = null,
) {
    val p = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (onBack != null) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "رجوع", tint = p.text) }
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = p.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = p.muted, fontSize = 13.sp)
        }
        if (actionIcon != null && onAction != null) {
            IconButton(onClick = onAction, modifier = Modifier.clip(CircleShape).background(p.elevated)) {
                Icon(actionIcon, null, tint = p.primary)
            }
        }
    }
}

@Composable
fun SectionTitle(text: String) {
    val p = LocalPalette.current
    Text(
        text, color = p.text, fontSize = 15.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
    )
}

/**
 * The rounded card every page is built from. With onClick the whole card is one tap target.
 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(18.dp)
    val colors = CardDefaults.cardColors(containerColor = p.card, contentColor = p.text)
    val border = BorderStroke(1.dp, p.border)
    if (onClick == null) {
        Card(modifier.fillMaxWidth(), shape = shape, colors = colors, border = border, content = content)
    } else {
        Card(onClick, modifier.fillMaxWidth(), shape = shape, colors = colors, border = border, content = content)
    }
}

/**
 * A one-line outlined field; isPassword hides the text and asks for a password keyboard.
 */
@Composable
fun ModernTextField(value: String, onValueChange: (String) -> Unit, label: String, isPassword: Boolean = false) {
    val p = LocalPalette.current
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (isPassword) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = p.text, unfocusedTextColor = p.text,
            focusedContainerColor = p.card, unfocusedContainerColor = p.card,
            focusedBorderColor = p.primary, unfocusedBorderColor = p.border,
            focusedLabelColor = p.primary, unfocusedLabelColor = p.muted
        )
    )
}

@Composable
fun PrimaryButton(text: String, icon: ImageVector, enabled: Boolean = true, onClick: () -> Unit) {
    val p = LocalPalette.current
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = p.primary, contentColor = p.onPrimary,
            disabledContainerColor = p.elevated, disabledContentColor = p.muted
        )
    ) {
        Icon(icon, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(text, fontWeight = FontWeight.Bold)
    }
}

/**
 * The main call to action of a page: a wide button filled with the hero gradient.
 */
@Composable
fun NeonGradientButton(text: String, icon: ImageVector, onClick: () -> Unit) {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(18.dp)
    Row(
        Modifier.fillMaxWidth().height(52.dp)
            .shadow(8.dp, shape, ambientColor = p.glow, spotColor = p.glow)
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(p.heroStart, p.heroEnd)))
            .clickable(role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, tint = Color.White, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * An icon on a rounded square tinted with the icon's own colour.
 */
@Composable
fun IconTile(icon: ImageVector, tint: Color, size: Dp) {
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size * 0.3f)).background(tint.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, null, tint = tint, modifier = Modifier.size(size * 0.55f))
    }
}

// Some pages give the tile's size as a plain number of dp.
@Composable
fun IconTile(icon: ImageVector, tint: Color, size: Int) = IconTile(icon, tint, size.dp)

@Composable
fun StatusChip(text: String, color: Color) {
    Text(
        text, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.15f))
            .padding(horizontal = 10.dp, vertical = 4.dp)
    )
}

/**
 * One tappable row of a menu card: icon tile, title over subtitle, and an arrow.
 */
@Composable
fun MenuRow(icon: ImageVector, tint: Color, title: String, subtitle: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconTile(icon, tint, 38.dp)
        Column(Modifier.weight(1f)) {
            Text(title, color = p.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = p.muted, fontSize = 12.sp)
        }
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = p.muted)
    }
}

/**
 * The home page's router card: name and address, connection state, device and rule counts. A tap
 * anywhere on it calls onRefresh.
 */
@Composable
fun RouterHeroCard(
    name: String,
    host: String,
    activeRules: Int,
    totalRules: Int,
    connected: Boolean,
    deviceCount: Int,
    onRefresh: () -> Unit
) {
    val p = LocalPalette.current
    val white = Color.White
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(listOf(p.heroStart, p.heroEnd)))
            .clickable(onClick = onRefresh)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(name, color = white, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(host, color = white.copy(alpha = 0.8f), fontSize = 13.sp)
            }
            Icon(Icons.Rounded.Refresh, "تحديث", tint = white)
        }
        Text(
            if (connected) "متصل بالروتر" else "مش متصل — دوس للتحديث",
            color = white, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clip(RoundedCornerShape(50)).background(white.copy(alpha = 0.18f))
                .padding(horizontal = 10.dp, vertical = 4.dp)
        )
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            Column {
                Text("$deviceCount", color = white, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("جهاز متصل", color = white.copy(alpha = 0.8f), fontSize = 12.sp)
            }
            Column {
                Text("$activeRules/$totalRules", color = white, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("قاعدة شغالة", color = white.copy(alpha = 0.8f), fontSize = 12.sp)
            }
        }
    }
}

/**
 * The home page's banner that blocks every rule at once.
 */
@Composable
fun SleepModeBanner(onClick: () -> Unit) {
    val p = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(p.bannerBg)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Rounded.Bedtime, null, tint = p.bannerText)
        Column(Modifier.weight(1f)) {
            Text("وقت النوم؟", color = p.bannerText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("اقفل النت على كل القواعد بضغطة واحدة", color = p.bannerText, fontSize = 12.sp)
        }
        Button(
            onClick = onClick,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = p.primary, contentColor = p.onPrimary)
        ) { Text("اقفل الكل", fontWeight = FontWeight.Bold) }
    }
}

/**
 * A device line inside a card: an emoji, the name over a detail line, and the caller's trailing
 * content. highlight tints the row's background.
 */
@Composable
fun DeviceRow(name: String, sub: String, icon: String, highlight: Boolean, trailing: @Composable () -> Unit) {
    val p = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().background(if (highlight) p.primaryContainer else Color.Transparent)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(11.dp)).background(p.elevated),
            contentAlignment = Alignment.Center
        ) { Text(icon, fontSize = 18.sp) }
        Column(Modifier.weight(1f)) {
            Text(name, color = p.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(sub, color = p.muted, fontSize = 11.sp)
        }
        trailing()
    }
}

@Composable
fun SmallTextButton(text: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    TextButton(onClick = onClick) { Text(text, color = p.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
}

// Icons that rows draw as text; lucideEmoji gives the emoji that stands for each.
enum class LucideIcons { Laptop }

fun lucideEmoji(icon: LucideIcons): String = when (icon) {
    LucideIcons.Laptop -> "💻"
}
