package com.velbeza.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.INetworkStatsService
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.view.WindowCompat
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.velbeza.app.data.ParentalRule
import com.velbeza.app.data.RouterSettings
import com.velbeza.app.data.RuleSchedule
import com.velbeza.app.data.SettingsStore
import com.velbeza.app.data.dataStore
import com.velbeza.stub.NetworkStatsStub
import com.velbeza.stub.RouterStub
import com.velbeza.stub.StubDevice
import com.velbeza.stub.UsageRecord
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.WeekFields
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager

/**
 * The screens as a user drives them: MainActivity started the way its host starts it, with the
 * router setting pointed at the stand-in on 127.0.0.1 before anything can call the router.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    private val store get() = SettingsStore(ctx)
    private lateinit var stub: RouterStub
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        // The sandbox keeps WorkManager from an earlier test of this JVM; the first one sets it up.
        try {
            WorkManager.initialize(ctx, Configuration.Builder().build())
        } catch (_: IllegalStateException) {
        }
        stub = RouterStub(0).start()
        runBlocking {
            // One DataStore serves the whole process, so each test starts from an empty one.
            ctx.dataStore.edit { it.clear() }
            store.saveSettings(RouterSettings(host = "127.0.0.1:${stub.port}", username = "admin", password = "admin"))
        }
    }

    @After
    fun tearDown() {
        scenario?.close()
        stub.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { idle(); shows(text, substring) }

    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) { idle(); condition() }

    private fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        idle()
    }

    private fun type(node: SemanticsNodeInteraction, text: String) {
        node.performTextClearance()
        node.performTextInput(text)
    }

    private fun enterPin(pin: String, button: String) {
        type(compose.onNode(hasSetTextAction()), pin)
        compose.onNodeWithText(button).performClick()
        idle()
    }

    /** Starts the app with PIN 1234 stored and unlocks it. */
    private fun open() {
        runBlocking { if (!store.isPinSet()) store.setPin("1234") }
        launch()
        waitFor("اكتب الرقم السري")
        enterPin("1234", "فتح")
        waitFor("البيت")
    }

    private fun tab(label: String) {
        compose.onNode(hasText(label) and isSelectable()).performClick()
        idle()
    }

    private fun back() {
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        idle()
    }

    private fun scrollTo(text: String) =
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))

    private fun lightBars(): Boolean {
        var light = false
        scenario!!.onActivity { light = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
        return light
    }

    @Test
    fun pinFirstRunLaterStartMissesAndLock() {
        launch()
        waitFor("عيّن رقم سري للتطبيق")
        enterPin("12", "حفظ وفتح")
        waitFor("الرقم السري لازم يكون 4 أرقام")
        enterPin("1234", "حفظ وفتح")
        waitFor("البيت")
        assertTrue(runBlocking { store.checkPin("1234") })

        // A later start asks for the stored PIN.
        launch()
        waitFor("اكتب الرقم السري")
        repeat(5) {
            enterPin("0000", "فتح")
            // Each miss empties the field once the check has answered.
            waitUntil { compose.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text.isEmpty() }
            if (it < 4) assertTrue(shows("الرقم غلط — حاول تاني"))
        }
        waitFor("٥ محاولات غلط — التطبيق مقفول 30 ثانية")
        // Locked: even the right PIN is refused for now.
        enterPin("1234", "فتح")
        waitFor("محاولات غلط كتير — استنى", substring = true)
        assertFalse(shows("البيت"))
    }

    @Test
    fun themeChipsChangeAndPersist() {
        open()
        tab("الإعدادات")
        compose.onNode(hasText("غامق") and isSelectable()).performClick()
        waitUntil { !lightBars() }
        compose.onNode(hasText("غامق") and isSelectable()).assertIsSelected()
        waitUntil { runBlocking { store.loadThemeMode() } == "dark" }

        open()
        tab("الإعدادات")
        compose.onNode(hasText("غامق") and isSelectable()).assertIsSelected()
        assertFalse(lightBars())
        compose.onNode(hasText("فاتح") and isSelectable()).performClick()
        waitUntil { lightBars() }
        compose.onNode(hasText("غامق") and isSelectable()).assertIsNotSelected()
    }

    @Test
    fun settingsAndPinSavedAndReadBack() {
        open()
        tab("الإعدادات")
        val host = "127.0.0.1:${stub.port + 1}"
        type(compose.onNodeWithText("عنوان الروتر (مثال: 192.168.1.1)"), host)
        type(compose.onNodeWithText("اسم المستخدم"), "user2")
        type(compose.onNodeWithText("باسورد الأدمن"), "pw 2")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("حفظ الإعدادات").performScrollTo().performClick()
        waitFor("تم حفظ الإعدادات")
        val saved = RouterSettings(host = host, username = "user2", password = "pw 2", useHttps = true, parentalScript = "")
        assertEquals(saved, runBlocking { store.loadSettings() })

        // The PIN field: three digits refused, four saved through savePin.
        type(compose.onNodeWithText("رقم سري جديد (4 أرقام)").performScrollTo(), "567")
        compose.onNodeWithText("حفظ").performScrollTo().performClick()
        waitFor("الـ PIN لازم يكون 4 أرقام")
        type(compose.onNodeWithText("رقم سري جديد (4 أرقام)"), "5678")
        compose.onNodeWithText("حفظ").performScrollTo().performClick()
        waitFor("تم تغيير الرقم السري")
        assertTrue(runBlocking { store.checkPin("5678") })

        // A new start shows what was saved.
        launch()
        enterPin("5678", "فتح")
        waitFor("البيت")
        tab("الإعدادات")
        waitFor(host)
        assertTrue(shows("user2"))
    }

    @Test
    fun bottomBarBackKeyAndHomeMenu() {
        open()
        tab("القواعد")
        waitFor("قواعد الحظر")
        tab("الأجهزة")
        waitFor("مين أونلاين")
        back()
        waitFor("البيت")

        // A tool opened from the home menu goes back to the tool grid, then home.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("الجدولة"))
        compose.onNodeWithText("الجدولة").performClick()
        waitFor("اختار القاعدة والمعاد والأيام", substring = true)
        back()
        waitFor("مواعيد الحظر")
        back()
        waitFor("البيت")

        // Settings' about card opens About; its manual check reports the failed fetch.
        tab("الإعدادات")
        compose.onNodeWithText("التحكم في الروتر").performScrollTo().performClick()
        waitFor("عن التطبيق والتحديثات")
        compose.onNodeWithText("فحص التحديثات").performScrollTo().performClick()
        waitFor("معرفناش نفحص التحديثات دلوقتي", substring = true)
        back()
        waitFor("مواعيد الحظر")
        tab("الرئيسية")
        waitFor("البيت")
    }

    @Test
    fun toolGridOpensEveryToolAndItsBackArrowReturns() {
        open()
        tab("الأدوات")
        // Each tile's label, then a line that only its page shows.
        val pages = listOf(
            "اختبار السرعة" to "بينج وتحميل ورفع من سيرفر Cloudflare", "بينج" to "وقت وصول ٤ رسائل لأي موقع أو جهاز",
            "أسرع DNS" to "بقيس وقت رد كل خادم DNS من موبايلك", "إشارة الواي فاي" to "الاتصال الحالي لموبايلك",
            "استهلاك البيانات" to "واي فاي وباقة موبايلك", "مواعيد الحظر" to "حظر تلقائي في مواعيد ثابتة",
            "الواي فاي" to "كلمة مرور الواي فاي", "معلومات الخط" to "بروفايل 17a — من الروتر نفسه",
            "إعادة التشغيل" to "إعادة تشغيل بس — الإعدادات زي ما هي", "حظر MAC" to "حظر على مستوى الواي فاي نفسه",
            "إعدادات DNS" to "دوس على أي اختيار ويتطبق على طول", "أجهزة DHCP" to "العناوين اللي الروتر وزّعها والثابتة",
            "حول التطبيق" to "عن التطبيق والتحديثات",
        )
        for ((tile, page) in pages) {
            compose.onNodeWithText(tile).performScrollTo().performClick()
            waitFor(page)
            compose.onNodeWithContentDescription("رجوع").performClick()
            waitFor("أدوات الشبكة والروتر")
        }
    }

    private fun openTool(tile: String) {
        open()
        tab("الأدوات")
        compose.onNodeWithText(tile).performScrollTo().performClick()
        idle()
    }

    @Test
    fun dataUsageShowsTheDayWeekAndMonthSumsOfThePhonesRecords() {
        val stats = NetworkStatsStub()
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService::class.java, stats.service)
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val at = { d: LocalDate -> d.atStartOfDay(zone).toInstant().toEpochMilli() }
        val week = today.with(WeekFields.of(Locale.getDefault()).dayOfWeek(), 1)
        val starts = listOf(today, week, today.withDayOfMonth(1)).map(at)
        // Inside today; at the start of the week and of the month where that lies before today;
        // and one day before both, which no period holds.
        stats.records += UsageRecord(true, (starts[0] + System.currentTimeMillis()) / 2, 1_000_000, 500_000)
        if (starts[1] < starts[0]) stats.records += UsageRecord(false, starts[1], 15_000_000, 5_000_000)
        if (starts[2] < starts[0]) stats.records += UsageRecord(true, starts[2], 200_000_000, 100_000_000)
        stats.records += UsageRecord(true, at(minOf(week, today.withDayOfMonth(1)).minusDays(1)), 4_000_000_000, 0)
        openTool("استهلاك البيانات")
        val shown = starts.map { start -> "%.1f MB".format(stats.records.filter { it.time >= start }.sumOf { it.rxBytes + it.txBytes } / 1e6) }
        val texts = { compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() } }
        waitFor("النهارده")
        // Each value stands right after its label.
        assertEquals(listOf("النهارده", shown[0], "الأسبوع ده", shown[1], "الشهر ده", shown[2]), texts().dropWhile { it != "النهارده" }.take(6))
    }

    @Test
    fun wifiPagePasswordButtonChangesTheFirstApsPasswordOnTheRouter() {
        openTool("الواي فاي")
        // The field is seeded with the router's password once the page has read it.
        waitFor("home-pass-24")
        type(compose.onNodeWithText("كلمة المرور (8 حروف على الأقل)").performScrollTo(), "page-pass-99")
        compose.onNodeWithText("تغيير كلمة المرور").performScrollTo().performClick()
        waitUntil { synchronized(stub) { stub.features.aps[0].password } == "page-pass-99" }
        // It is also the stored password that the QR card shares.
        waitUntil { runBlocking { store.loadWifiPassword() } == "page-pass-99" }
    }

    @Test
    fun dnsPageShowsTheRoutersServersWhenNoPresetMatches() {
        synchronized(stub) { stub.features.dhcp += mapOf("DNSServer1" to "10.0.0.53", "DNSServer2" to "10.0.0.54") }
        openTool("إعدادات DNS")
        waitFor("10.0.0.53 • 10.0.0.54")
    }

    @Test
    fun scheduleSavedListedAndDeleted() {
        runBlocking { store.saveRules(listOf(ParentalRule("Kid", "AA:BB:CC:DD:EE:01", true))) }
        openTool("مواعيد الحظر")
        waitFor("اختار القاعدة والمعاد والأيام", substring = true)
        compose.onNode(hasText("Kid") and isSelectable()).assertIsSelected()
        type(compose.onNodeWithText("من (HH:MM)"), "24:00")
        compose.onNodeWithText("حفظ الجدولة").performClick()
        waitFor("الوقت لازم يكون", substring = true)
        type(compose.onNodeWithText("من (HH:MM)"), "21:30")
        // Friday (bit 6) off, Saturday to Thursday on.
        compose.onNode(hasText("جمعة") and isSelectable()).performClick()
        compose.onNodeWithText("حفظ الجدولة").performClick()
        waitFor("تم حفظ الجدولة لـ Kid")
        assertEquals(listOf(RuleSchedule("Kid", true, 21 * 60 + 30, 7 * 60, 0b0111111)), runBlocking { store.loadSchedules() })
        scrollTo("Kid: 21:30 - 07:00")
        compose.onNodeWithText("حذف").performClick()
        // The store is written before the list is published, so both are awaited.
        waitUntil { runBlocking { store.loadSchedules() }.isEmpty() && !shows("Kid: 21:30", substring = true) }
    }

    private fun stubRules() = synchronized(stub) { stub.rules.map { it.mac.uppercase() to it.enabled } }

    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun homeCardRulesAndOnlinePagesActOnTheRouter() {
        stub.wlanDevices += StubDevice("Phone", "aa:bb:cc:00:00:01", "192.168.1.10")
        stub.lanDevices += StubDevice("Laptop", "aa:bb:cc:00:00:02", "192.168.1.11")
        open()
        compose.onNodeWithText("ZTE H288A").performClick()
        waitFor("تم الاتصال بالراوتر — 2 جهاز متصل")

        // Online: the device dialog blocks a device through a new rule on the router.
        tab("الأجهزة")
        waitFor("Laptop")
        compose.onNodeWithText("Phone").performClick()
        inDialog("حظر").performClick()
        waitFor("تم حظر Phone")
        waitUntil { stubRules() == listOf("AA:BB:CC:00:00:01" to true) }

        // Rules: the switch opens the rule on the router, the home banner blocks all again, and
        // the rule opens for 30 minutes.
        // The page's card refreshes: the router's one rule replaces the local defaults.
        tab("القواعد")
        compose.onNodeWithText("متصل بالروتر", substring = true).performClick()
        waitUntil { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().size == 1 && shows("AA:BB:CC:00:00:01") }
        compose.onNode(isToggleable()).performClick()
        waitUntil { stubRules() == listOf("AA:BB:CC:00:00:01" to false) }
        tab("الرئيسية")
        compose.onNodeWithText("اقفل الكل").performClick()
        waitFor("تم حظر كل الأجهزة")
        assertEquals(listOf("AA:BB:CC:00:00:01" to true), stubRules())
        tab("القواعد")
        compose.onNodeWithText("افتح 30 دقيقة").performClick()
        waitFor("تم فتح Phone لمدة 30 دقيقة", substring = true)
        assertEquals(listOf("AA:BB:CC:00:00:01" to false), stubRules())

        // Online again: unblock says the open device is open; a rule is linked to another device.
        tab("الأجهزة")
        compose.onNodeWithText("Phone").performClick()
        inDialog("فك الحظر").performClick()
        waitFor("الجهاز مفتوح أصلا")
        compose.onNodeWithText("Laptop").performClick()
        inDialog("Phone").performClick()
        waitFor("تم ربط Phone بالجهاز")
        waitUntil { runBlocking { store.loadRules() }.single().mac == "AA:BB:CC:00:00:02" }
    }

    @Test
    fun updateOnOpenDownloadsOrIsPutOff() {
        // version.json on this machine offers 61 (the app is 60); the apk link is only handed on.
        val apk = "https://example.com/velbeza-61.apk"
        val checks = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/version.json") { ex ->
            checks.incrementAndGet()
            val body = """{"versionCode": 61, "versionName": "0.2.4", "apkUrl": "$apk"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val saved = System.getProperty("velbeza.update.url")
        System.setProperty("velbeza.update.url", "http://127.0.0.1:${server.address.port}/version.json")
        val title = "في تحديث جديد 🎉"
        try {
            open()
            waitFor(title)
            inDialog("تحميل التحديث").performClick()
            idle()
            val view = shadowOf(ctx).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(apk, view.dataString)
            assertFalse(shows(title))

            // Download puts nothing off: the next start offers it again; "later" remembers 61.
            open()
            waitFor(title)
            inDialog("لاحقًا").performClick()
            waitUntil { !shows(title) && runBlocking { store.loadDismissedUpdateCode() } == 61 }

            // A later start checks again but keeps quiet about 61.
            open()
            waitUntil { checks.get() == 3 }
            repeat(5) { Thread.sleep(100); idle() }
            assertFalse(shows(title))
        } finally {
            if (saved == null) System.clearProperty("velbeza.update.url") else System.setProperty("velbeza.update.url", saved)
            server.stop(0)
        }
    }
}
