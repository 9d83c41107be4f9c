/*
 * Builds the About screen: an identity card with the launcher icon and a supported-device panel, a
 * feature checklist, and an update check. AboutPage holds three pieces of local state. The check
 * button (AboutUpdateCardContent) runs vm.checkUpdateManual in the screen's coroutine scope, and the
 * result sets a status message and, for a newer build, stores an UpdateInfo, which makes
 * UpdateAvailableDialog appear. The dialog's
 * download button passes the APK link through rememberOpenUrl to whatever activity handles a VIEW
 * intent, then clears the stored update so the dialog closes. AppIconImage draws the launcher icon
 * through a platform ImageView and switches to a themed placeholder if that fails.
 */
package com.velbeza.app.ui

import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.velbeza.app.R
import com.velbeza.app.data.UpdateInfo
import kotlinx.coroutines.launch

/**
 * Returns a callback that opens a URL with an ACTION_VIEW intent from the current Context, so
 * composables can launch links without reading LocalContext themselves.
 */
@Composable
private fun rememberOpenUrl(): (String) -> Unit {
    val ctx = LocalContext.current
    // Keyed on the context, so recompositions get the same lambda instance until the context
    // itself changes.
    return remember(ctx) {
        { url: String ->
            try {
                // Any exception from startActivity is caught and dropped, such as when no
                // installed app handles the URI. A tap then does nothing instead of crashing the
                // screen.
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                )
            } catch (_: Exception) {}
        }
    }
}

/**
 * Asks whether to install a newer build described by info. Download, Later and dismissing outside
 * the dialog all end in a caller callback; the caller is expected to clear whatever state keeps
 * this dialog composed.
 */
@Composable
fun UpdateAvailableDialog(info: UpdateInfo, onDownload: () -> Unit, onLater: () -> Unit) {
    val palette = LocalPalette.current
    val openUrl = rememberOpenUrl()
    // Tapping outside or pressing back goes to onLater, the same path as the Later button.
    AlertDialog(
        onDismissRequest = onLater,
        confirmButton = {
            Button(
                onClick = { openUrl(info.apkUrl); onDownload() },
                colors = ButtonDefaults.buttonColors(
                    containerColor = palette.primary, contentColor = palette.onPrimary
                )
            ) { Text("تحميل التحديث") }
        },
        dismissButton = {
            TextButton(onClick = onLater) { with(LaterButtonContent(palette)) { LaterButton() } }
        },
        title = { Text("في تحديث جديد 🎉", color = palette.text, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Uses versionName when it has text and otherwise falls back to versionCode. For
                // example, a blank versionName with versionCode 61 shows 61.
                Text(
                    "إصدار ${if (info.versionName.isBlank()) info.versionCode else info.versionName} " +
                        "متاح للتحميل (إصدارك الحالي 1.16.2).",
                    color = palette.text, fontSize = 14.sp
                )
                // Release notes are optional, and a blank or whitespace-only string adds no empty
                // line.
                if (info.notes.isNotBlank()) {
                    Text(info.notes, color = palette.muted, fontSize = 13.sp)
                }
                // A fixed reassurance line that does not depend on info.
                Text(
                    "التحديث مجاني، وإعداداتك وقواعدك هتفضل زي ما هي بعد التثبيت.",
                    color = palette.muted, fontSize = 12.sp
                )
            }
        },
        containerColor = palette.card
    )
}

/**
 * Renders the app's launcher icon. Falls back to a simple mark only
 * when the icon resource can't be resolved on this device.
 */
@Composable
private fun AppIconImage() {
    // Shared by both branches: the placeholder background and tint come from the palette.
    val palette = LocalPalette.current
    // flips to true to show the fallback mark only if the drawable really can't be found.
    val fallback = remember { mutableStateOf(false) }
    // Once fallback is true, this branch stays for the life of the remembered state, and the
    // ImageView is never created again.
    if (fallback.value) {
        // Same 84dp size and 20dp corner clip as the ImageView branch, so switching branches does
        // not shift the card layout.
        Box(
            Modifier
                .size(84.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(palette.primary),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Rounded.Info,
                contentDescription = "أيقونة التطبيق",
                modifier = Modifier.size(44.dp),
                tint = palette.onPrimary
            )
        }
    } else {
        // The icon is drawn by a platform ImageView rather than a Compose painter. The view system
        // resolves the mipmap resource, and any failure is reported back through fallback.
        AndroidView(
            factory = { ctx ->
                ImageView(ctx).apply {
                    // Carries over the accessibility label that the Compose placeholder gives its
                    // Icon.
                    contentDescription = "أيقونة التطبيق"
                    // FIT_CENTER keeps the icon's aspect ratio inside the square 84dp box.
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    try {
                        // A resource that loads but yields no drawable is treated the same as one
                        // that throws.
                        setImageResource(R.mipmap.ic_launcher)
                        // Writing state from the factory triggers a recomposition that replaces
                        // this view with the placeholder Box.
                        if (drawable == null) fallback.value = true
                    } catch (e: Exception) {
                        fallback.value = true
                    }
                }
            },
            modifier = Modifier
                .size(84.dp)
                .clip(RoundedCornerShape(20.dp))
        )
    }
}

/**
 * Shows the About page and drives the manual update check. The state below is kept with remember
 * rather than rememberSaveable, so a configuration change such as rotation clears any message,
 * spinner or pending dialog.
 */
@Composable
fun AboutPage(vm: RouterViewModel, onBack: () -> Unit) {
    val palette = LocalPalette.current
    // Tied to this composition, so leaving the page cancels an in-flight update check.
    val scope = rememberCoroutineScope()
    // True only while checkUpdateManual is running. It disables the button and switches its label.
    val checkingUpdate = remember { mutableStateOf(false) }
    // Null hides the status line until the first check starts.
    val updateMsg = remember { mutableStateOf<String?>(null) }
    // Non-null means a newer build was found, and the dialog at the end of this function is shown.
    val availableUpdate = remember { mutableStateOf<UpdateInfo?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // onBack is passed straight to the shared header.
        PageHeader("حول", "عن التطبيق والتحديثات", onBack)

        // --- أيقونة التطبيق + اسم المطوّر ---
        AppCard {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                AppIconImage()

                Text(
                    "التحكم في الروتر",
                    color = palette.text,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Text("VelbeZa", color = palette.muted, fontSize = 13.sp)
                Text(
                    "الإصدار 1.16.2 (60)",
                    color = palette.muted, fontSize = 13.sp
                )

                // Separates the version lines from the credit line below.
                Spacer(Modifier.height(2.dp))
                Text(
                    "تطوير: Sami Nour",
                    color = palette.primary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Static badge in the palette's green; it does not read any state.
                StatusChip("مجاني بالكامل", palette.green)

                // الروتر المدعوم
                Spacer(Modifier.height(4.dp))
                // Panel with its own tinted, rounded background inside the card, holding the
                // device image and its caption.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(palette.primaryContainer)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // صورة الروتر (موديل ZTE ZXHN H288A).
                    Image(
                        painter = painterResource(R.drawable.router_h288a),
                        contentDescription = "صورة روتر ZTE ZXHN H288A",
                        contentScale = ContentScale.FillWidth,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                    )
                    // Keeps the caption just below the image.
                    Spacer(Modifier.height(2.dp))
                    Text("الروتر المدعوم", color = palette.muted, fontSize = 12.sp)
                    Text(
                        "ZTE ZXHN H288A",
                        color = palette.primary,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Centered because this is the only multi-line text in the panel.
                    Text(
                        "التطبيق مصمم ومجرّب على الموديل ده وعيلة السوفت بتاعته — روترات تانية مش مضمونة.",
                        color = palette.muted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }

        // --- إيه اللي يقدر يعمله ---
        AppCard {
            // Checklist card: a heading, one row per feature string, then a closing note.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                Text("يقدر يعمل إيه؟", color = palette.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // Fixed, display-only list. Adding or removing an entry only adds or removes a
                // row.
                val points = listOf(
                    "حظر وسماح للأجهزة بضغطة",
                    "جدولة تلقائية للحظر + تايمر فتح مؤقت",
                    "مين أونلاين: الأجهزة المتصلة دلوقتي",
                    "واي فاي: اسم الشبكة، إخفاء، عدد الأجهزة، تغيير الباسورد وعرض الحالي، وQR للمشاركة",
                    "معلومات الخط DSL: السرعة والجودة والأخطاء",
                    "DNS جاهز بضغطة واحدة وحجب المواقع الضارة والإباحية",
                    "حظر MAC: منع جهاز من الواي فاي نهائيًا",
                    "DHCP وحجز IP ثابت لأي جهاز",
                    "إعادة تشغيل الروتر من التطبيق",
                    "أدوات شبكة: اختبار سرعة، Ping، أسرع DNS، إشارة الواي فاي، واستهلاك البيانات",
                    "قفل التطبيق برقم سري PIN"
                )
                // Each entry becomes one row with a check icon and its text.
                points.forEach {
                    // Top alignment keeps the icon beside the first line when the text wraps.
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The null description keeps the decorative tick out of accessibility
                        // services. The 1dp top padding lines it up with the text baseline.
                        Icon(Icons.Rounded.Check, null, Modifier.size(16.dp).padding(top = 1.dp),
                            tint = palette.green)
                        Text(it, color = palette.text, fontSize = 13.sp)
                    }
                }
                // Closing note for the feature list.
                Text(
                    "كل ده من موبايلك، من غير ما تفتح صفحة الروتر كل مرة.",
                    color = palette.muted, fontSize = 12.sp
                )
            }
        }

        // --- التحديثات ---
        // The manual check and its three results; a found update lands in availableUpdate, which
        // opens the dialog below.
        AppCard {
            with(AboutUpdateCardContent(palette, scope, vm, checkingUpdate, updateMsg, availableUpdate)) { AboutSection() }
        }

        // Static note under the cards, centered across the full width.
        Text(
            "باسورد الروتر والرقم السري محفوظين على موبايلك بس، ومبيتبعتوش لأي حد.",
            modifier = Modifier.fillMaxWidth(),
            color = palette.muted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
        // Small bottom gap after the last item in the scrolling column.
        Spacer(Modifier.height(2.dp))
    }

    // Placed outside the scrolling Column; AlertDialog draws in its own window, so its position
    // here does not affect the layout. Both callbacks clear availableUpdate, which removes the
    // dialog on the next recomposition. Download has already launched the link before onDownload
    // runs.
    availableUpdate.value?.let { info ->
        UpdateAvailableDialog(
            info,
            onDownload = { availableUpdate.value = null },
            onLater = { availableUpdate.value = null }
        )
    }
}
