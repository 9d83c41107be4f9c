/*
 * Renders the app's update section: a heading, a hint, a button that runs a manual update check, a
 * spinner while it runs, and the latest result message. The checking, result text and found-update
 * states are MutableState holders passed in by the caller, so this code reads and writes them
 * directly and recomposes when they change. Pressing the button marks the check as running, then
 * launches model.checkUpdateManual on the given scope. Each UpdateCheckResult becomes a message,
 * and an Available result also puts its UpdateInfo into manualUpdate for the caller to act on.
 */
package com.velbeza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velbeza.app.data.UpdateCheckResult
import com.velbeza.app.data.UpdateInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AboutUpdateCardContent(
    private val palette: Palette,
    private val scope: CoroutineScope,
    private val model: RouterViewModel,
    private val checking: MutableState<Boolean>,
    private val resultText: MutableState<String?>,
    private val manualUpdate: MutableState<UpdateInfo?>,
) {

    @Composable
    fun ColumnScope.AboutSection() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text("التحديثات", color = palette.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("التطبيق بيفحص التحديثات لوحده كل ما يفتح، وتقدر تفحص بنفسك من هنا في أي وقت.",
                color = palette.muted, fontSize = 12.sp)
            // The button is disabled while checking is true, so a second check cannot start until
            // the finally block clears the flag.
            PrimaryButton(if (checking.value) "جاري الفحص..." else "فحص التحديثات", Icons.Rounded.Refresh, enabled = !checking.value) {
                checking.value = true; resultText.value = "جاري فحص التحديثات..."; scope.launch {
                    try {
                        // For Available, the shown version falls back to versionCode when
                        // versionName is blank, e.g. a blank name with code 42 shows 42.
                        when (val result = model.checkUpdateManual()) {
                            is UpdateCheckResult.Available -> { resultText.value = "في تحديث جديد: إصدار ${result.info.versionName.ifBlank { result.info.versionCode.toString() }}"; manualUpdate.value = result.info }
                            UpdateCheckResult.UpToDate -> resultText.value = "إصدارك هو الأحدث ✅"
                            UpdateCheckResult.Failed -> resultText.value = "معرفناش نفحص التحديثات دلوقتي — اتأكد إن النت شغال وحاول تاني."
                        }
                    } catch (e: Exception) {
                        // Any exception thrown by the check shows the same message as a Failed
                        // result.
                        resultText.value = "معرفناش نفحص التحديثات دلوقتي — اتأكد إن النت شغال وحاول تاني."
                    } finally {
                        // This runs after success, failure or a thrown exception, so the button
                        // always becomes enabled again once the coroutine ends.
                        checking.value = false
                    }
                } }
            if (checking.value) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) { CircularProgressIndicator(color = palette.primary) }
            // resultText is null until the first check starts, so no message line appears before
            // then.
            resultText.value?.let { Text(it, color = palette.muted, fontSize = 13.sp) }
        }
    }

}
