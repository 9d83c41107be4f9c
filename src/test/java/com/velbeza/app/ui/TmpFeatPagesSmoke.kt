package com.velbeza.app.ui

import android.app.Application
import android.os.Looper
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.velbeza.app.data.*
import com.velbeza.stub.RouterStub
import com.velbeza.stub.StubDevice
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)

class TmpFeatPagesSmoke {
    @get:Rule val compose = createComposeRule()
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun pages() {
        try { WorkManager.initialize(ctx, Configuration.Builder().build()) } catch (_: IllegalStateException) {}
        RouterClient.loggedIn = false; RouterClient.sessToken = null
        val stub = RouterStub(0).start()
        stub.wlanDevices += StubDevice("Galaxy A24", "02:00:00:00:00:24", "192.168.1.24")
        val s = RouterSettings(host = "127.0.0.1:${stub.port}", username = "admin", password = stub.password)
        runBlocking { ctx.dataStore.edit { it.clear() }; SettingsStore(ctx).saveSettings(s) }
        val vm = ViewModelProvider(ViewModelStore(), ViewModelProvider.AndroidViewModelFactory.getInstance(ctx))[RouterViewModel::class.java]
        var page by mutableStateOf(0)
        compose.setContent {
            CompositionLocalProvider(LocalPalette provides lightPalette) {
                when (page) {
                    0 -> WifiPage(vm); 1 -> LinePage(vm); 2 -> MacFilterPage(vm); 3 -> DnsConfigPage(vm); 4 -> DhcpPage(vm); else -> RebootPage(vm)
                }
            }
        }
        fun wait(t: String) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
        wait("Home-5G"); wait("home-pass-24")
        page = 1; wait("40.96 Mbps"); wait("WAN.1".let { "Internet" })
        page = 2; wait("حظر MAC مقفول")
        compose.onNodeWithText("سماح للقائمة فقط").performClick(); compose.onNodeWithText("تأكيد").performClick()
        wait("سماح للقائمة فقط شغال")
        compose.onNodeWithText("ضيف جهاز للقائمة").performScrollTo().performClick()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("aa-bb-cc-dd-ee-ff")
        compose.onNodeWithText("إضافة").performClick()
        wait("AA:BB:CC:DD:EE:FF")
        page = 3; wait("192.168.1.1".let { "Cloudflare عائلي" })
        compose.onNodeWithText("Cloudflare عائلي").performScrollTo().performClick(); compose.onNodeWithText("تطبيق").performClick()
        wait("شغال دلوقتي")
        page = 4; wait("Galaxy A24")
        println("TREE1 " + compose.onRoot().printToString())
        compose.onNodeWithText("تثبيت").performScrollTo()
        println("STEP scrolled")
        compose.onNodeWithText("تثبيت").performClick()
        println("STEP clicked")
        println("TREE2 " + compose.onAllNodes(isDialog()).fetchSemanticsNodes().size)
        compose.onNodeWithText("إضافة").performClick()
        println("STEP added")
        wait("تعديل"); wait("عناوين ثابتة (1)")
        page = 5; compose.onNodeWithText("إعادة تشغيل الروتر", useUnmergedTree = true).assertExists()
        println("SMOKE OK bindings=${stub.features.bindings.map { it.ip }} dns=${stub.features.dhcp["DNSServer1"]} msg=${vm.state.value.message}")
        stub.stop()
    }
}
