/*
 * Drives RouterViewModel against a RouterStub on localhost, with settings and parental rules
 * written to the DataStore before each model is built. setUp clears state that outlives a test
 * (WorkManager, RouterClient's session) and starts a fresh stub with two WLAN devices and one LAN
 * device; tearDown stops it. model() seeds the store, builds the view model, and waits until it
 * has loaded those settings. await() is the only way tests wait: it pumps the Robolectric main
 * looper and polls the state. Each test calls one view-model action, then checks both the UI state
 * and the stub's rules, sessions or login count.
 */
package com.velbeza.app.ui

import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.velbeza.app.data.ParentalRule
import com.velbeza.app.data.RouterClient
import com.velbeza.app.data.RouterDevice
import com.velbeza.app.data.RouterSettings
import com.velbeza.app.data.SettingsStore
import com.velbeza.app.data.dataStore
import com.velbeza.stub.RouterStub
import com.velbeza.stub.StubDevice
import com.velbeza.stub.StubRule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The router jobs through RouterViewModel made by the same factory MainActivity's viewModel() uses,
 * against the router stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class RouterViewModelRulesTest {
    /**
     * A getter, so each use asks ApplicationProvider for the current test's application instead of
     * keeping one from construction.
     */
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var stub: RouterStub
    private lateinit var settings: RouterSettings

    @Before
    fun setUp() {
        // The sandbox keeps WorkManager from an earlier test of this JVM; the first one sets it up.
        try {
            WorkManager.initialize(ctx, Configuration.Builder().build())
        } catch (_: IllegalStateException) {
        }
        // The session lives in RouterClient's companion, which outlives a test.
        RouterClient.endSession()
        // The settings below take the address from stub.port, so no fixed port is written anywhere
        // in the test.
        stub = RouterStub(0).start()
        // Matches the password in the settings; a test that wants failed logins changes only this
        // side.
        stub.password = "pw"
        // Three devices over both network types: the connected message expects the count 3, and
        // the refresh test expects both LAN and WLAN.
        stub.wlanDevices += StubDevice("Phone", "02:00:00:00:00:01", "10.0.0.2")
        stub.wlanDevices += StubDevice("Tablet", "02:00:00:00:00:02", "10.0.0.3")
        stub.lanDevices += StubDevice("Desktop", "02:00:00:00:00:03", "10.0.0.4")
        settings = RouterSettings(host = "127.0.0.1:${stub.port}", username = "admin", password = "pw")
    }

    @After
    fun tearDown() = stub.stop()

    /**
     * Clearing the store first keeps rules or settings saved by another test from being loaded.
     */
    private fun model(rules: List<ParentalRule>, s: RouterSettings = settings): RouterViewModel {
        runBlocking {
            ctx.dataStore.edit { it.clear() }
            SettingsStore(ctx).saveSettings(s)
            SettingsStore(ctx).saveRules(rules)
        }
        // A new ViewModelStore each call makes the provider build a new RouterViewModel instead of
        // returning one cached from an earlier call.
        val vm = ViewModelProvider(ViewModelStore(), ViewModelProvider.AndroidViewModelFactory.getInstance(ctx))[RouterViewModel::class.java]
        // Settings load asynchronously, so a test only starts once the state holds exactly the
        // saved settings.
        await(vm) { it.settings == s }
        return vm
    }

    /**
     * Each round runs the work posted to the main looper, then tests the predicate. The 10 ms
     * sleep lets the view model's background work move on. After 15 s the assertion fails and
     * prints the last state.
     */
    private fun await(vm: RouterViewModel, done: (UiState) -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(vm.state.value)) return
            assertTrue("timed out; state: ${vm.state.value}", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /** Refreshes and waits until the banner shows a new message. */
    private fun refresh(vm: RouterViewModel) {
        vm.refreshAll()
        // The predicate needs both loading to be over and some message to be set.
        await(vm) { !it.loading && it.message != null }
    }

    /**
     * Every router rule made here covers the whole day with the same action; tests vary only the
     * id, name, MAC and enabled flag.
     */
    private fun routerRule(id: String, name: String, mac: String, enabled: Boolean) =
        StubRule(id, name, mac, enabled, true, "00:00", "23:59", "Ban Internet Access")

    @Test
    fun refreshShowsDevicesAndMergesRouterRulesByNameOrMac() {
        // "TV" matches the local "tv" only when names are compared without case.
        stub.rules += routerRule("RULE.7", "TV", "02:00:00:00:00:09", true)
        // This name matches no local rule, but its MAC matches "Kid phone", so that rule takes
        // RULE.8 and the disabled state.
        stub.rules += routerRule("RULE.8", "Router name", "02:00:00:00:00:01", false)
        val vm = model(listOf(
            ParentalRule("tv", "", enabled = false, pendingSync = true),
            ParentalRule("Kid phone", "02:00:00:00:00:01", enabled = true),
            ParentalRule("Gone", "", enabled = true),
        ))
        refresh(vm)
        val s = vm.state.value
        assertTrue(s.connected)
        assertEquals("تم الاتصال بالراوتر — 3 جهاز متصل", s.message)
        assertEquals(setOf("LAN", "WLAN"), s.devices.map { it.networkType }.toSet())
        assertEquals("parent_rules_lua.lua", s.settings.parentalScript)
        // Matched by name (any case) and by MAC: local names stay, the router's state and ids come
        // in; a local rule the router does not hold is dropped.
        assertEquals(
            listOf(
                ParentalRule("tv", "02:00:00:00:00:09", enabled = true, instanceId = "RULE.7"),
                ParentalRule("Kid phone", "02:00:00:00:00:01", enabled = false, instanceId = "RULE.8"),
            ),
            s.rules,
        )
        // The merged list is also what the store holds afterwards.
        runBlocking { assertEquals(s.rules, SettingsStore(ctx).loadRules()) }
    }

    @Test
    fun blockingADeviceCreatesItsRuleUnderAUniqueName() {
        // "Phone" and "Phone 2" are taken, so the new rule must get the next free suffix, 3.
        val vm = model(listOf(ParentalRule("Phone", "AA:00:00:00:00:01", false), ParentalRule("Phone 2", "AA:00:00:00:00:02", false)))
        vm.blockDevice(RouterDevice("Phone", "02:00:00:00:00:0a", "10.0.0.2", "WLAN"))
        await(vm) { it.message != null }
        assertEquals("تم حظر Phone 3", vm.state.value.message)
        val rule = stub.rules.single()
        assertEquals("Phone 3", rule.name)
        // The MAC was sent in lower case ("0a") and reaches the router upper-cased.
        assertEquals("02:00:00:00:00:0A", rule.mac)
        assertTrue(rule.enabled)
        assertFalse(vm.state.value.rules.last().pendingSync)
    }

    @Test
    fun toggleOpensAndBlocksOnTheRouterAndDropsANeverSyncedRule() {
        stub.rules += routerRule("RULE.1", "Kid", "02:00:00:00:00:01", true)
        // No MAC, never confirmed by the router, and absent from the stub.
        val ghost = ParentalRule("Ghost", "", true, pendingSync = true)
        val vm = model(listOf(ParentalRule("Kid", "02:00:00:00:00:01", true), ghost))
        // The rule starts enabled, so the first toggle opens it and the second blocks it again.
        vm.toggleRule(vm.state.value.rules.first())
        await(vm) { it.message == "تم فتح Kid" }
        assertFalse(stub.rules.single().enabled)
        assertFalse(vm.state.value.rules.first().enabled)
        vm.toggleRule(vm.state.value.rules.first())
        await(vm) { it.message == "تم حظر Kid" }
        assertTrue(stub.rules.single().enabled)
        vm.toggleRule(ghost)
        await(vm) { s -> s.rules.none { it.name == "Ghost" } }
        // Dropping the ghost sent nothing to the router: the one rule there is Kid's.
        assertEquals(1, stub.rules.size)
    }

    @Test
    fun blockAllBlocksEveryOpenRuleOnTheRouter() {
        stub.rules += routerRule("RULE.1", "A", "02:00:00:00:00:01", false)
        stub.rules += routerRule("RULE.2", "B", "02:00:00:00:00:02", false)
        // No local rules, so the refresh below imports A and B from the router as open rules for
        // blockAll to block.
        val vm = model(emptyList())
        refresh(vm)
        vm.blockAll()
        await(vm) { it.message == "تم حظر كل الأجهزة" }
        assertTrue(stub.rules.all { it.enabled })
        assertTrue(vm.state.value.rules.all { it.enabled && !it.pendingSync })
    }

    @Test
    fun openForMinutesOpensTheRuleOnTheRouter() {
        stub.rules += routerRule("RULE.1", "Kid", "02:00:00:00:00:01", true)
        val vm = model(emptyList())
        refresh(vm)
        // The message check below only needs the text to contain the minutes given here.
        vm.openTemporarily(vm.state.value.rules.single(), 15)
        await(vm) { it.message?.contains("15 دقيقة") == true }
        assertFalse(stub.rules.single().enabled)
        assertFalse(vm.state.value.rules.single().pendingSync)
    }

    @Test
    fun aFailedBlockStaysPendingWithTheWrongPasswordMessageUntilTheRetry() {
        val device = RouterDevice("Phone", "02:00:00:00:00:01", "10.0.0.2", "WLAN")
        // Now differs from the settings' "pw", so every login from the view model fails.
        stub.password = "other"
        val vm = model(emptyList())
        vm.blockDevice(device)
        await(vm) { it.message != null }
        assertEquals("اسم المستخدم أو الباسورد غلط — راجعهم في الإعدادات", vm.state.value.message)
        val local = vm.state.value.rules.single { it.name == "Phone" }
        // The block is kept locally as enabled and still pending, though the router holds no rule.
        assertTrue(local.enabled && local.pendingSync)
        assertTrue(stub.rules.isEmpty())
        stub.password = "pw"
        // Clearing the banner makes the next await wait for the retry's own message, not the
        // failure's.
        vm.setMessage(null)
        // Blocking the same device again retries the unconfirmed block, which creates the rule.
        vm.blockDevice(device)
        await(vm) { it.message != null }
        assertEquals("تم حظر Phone", vm.state.value.message)
        assertFalse(vm.state.value.rules.single { it.name == "Phone" }.pendingSync)
        assertTrue(stub.rules.single().enabled)
    }

    @Test
    fun aTimedOutSessionIsLoggedInAgainOnce() {
        val vm = model(emptyList())
        refresh(vm)
        // The first refresh logged in once.
        assertEquals(1, stub.logins)
        // The stub drops its sessions while the client still believes it is logged in.
        stub.endSessions()
        refresh(vm)
        assertEquals("تم الاتصال بالراوتر — 3 جهاز متصل", vm.state.value.message)
        // Exactly one more login: the timed-out request was retried after logging in again, not
        // repeatedly.
        assertEquals(2, stub.logins)
    }

    @Test
    fun savedSettingsEndTheOldSessionSoANewAddressIsLoggedInto() {
        val vm = model(emptyList())
        refresh(vm)
        // The socket is closed as soon as its port is read, so nothing listens there and
        // connecting fails.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        vm.saveSettings(settings.copy(host = "127.0.0.1:$closed"))
        await(vm) { it.message == "تم حفظ الإعدادات" }
        refresh(vm)
        assertFalse(vm.state.value.connected)
        // The message itself is passed as the failure text, so a mismatch shows what was
        // displayed.
        assertTrue(vm.state.value.message!!, vm.state.value.message!!.startsWith("مش قادر أوصل للراوتر على 127.0.0.1:$closed"))
    }

    @Test
    fun logoutEndsTheRouterSession() {
        val vm = model(emptyList())
        refresh(vm)
        // One refresh leaves exactly one session on the stub.
        assertEquals(1, stub.sessions.size)
        vm.logout()
        await(vm) { !it.connected }
        assertTrue(stub.sessions.isEmpty())
        // Logout clears the client's own flag as well as the stub's session.
        assertFalse(RouterClient.loggedIn)
    }
}
