/*
 * Drives RouterViewModel against a local RouterStub through Wi-Fi, line info, reboot, MAC filter,
 * DNS and DHCP. Each test asks the model to refresh or write, polls its UiState until the awaited
 * fields appear, then checks both that state and what the stub's features recorded. setUp seeds
 * the stub with two Wi-Fi devices and one LAN device, saves settings that point at the stub into a
 * cleared DataStore, and only then builds the model, waiting until it has loaded those settings.
 * write() clears the message first, so only the write's own message ends its wait.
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
import com.velbeza.app.data.FeatureSync
import com.velbeza.app.data.RouterClient
import com.velbeza.app.data.RouterSettings
import com.velbeza.app.data.SettingsStore
import com.velbeza.app.data.dataStore
import com.velbeza.stub.RouterStub
import com.velbeza.stub.StubDevice
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Wi-Fi, line, reboot, MAC filter, DNS and DHCP through RouterViewModel against the router stand-in. */
@RunWith(RobolectricTestRunner::class)
class RouterFeaturesTest {
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var stub: RouterStub
    private lateinit var vm: RouterViewModel
    /**
     * A getter, because stub is replaced in each setUp.
     */
    private val features get() = stub.features

    @Before
    fun setUp() {
        // WorkManager may already be set up in this JVM by an earlier test, in which case
        // initialize throws IllegalStateException, and that is ignored.
        try {
            WorkManager.initialize(ctx, Configuration.Builder().build())
        } catch (_: IllegalStateException) {
        }
        RouterClient.endSession()
        stub = RouterStub(0).start()
        stub.wlanDevices += StubDevice("Kid phone", "02:00:00:00:00:01", "192.168.1.20")
        // The Galaxy A24 MAC is the one the MAC filter test expects on a new allow list and off a
        // deny list.
        stub.wlanDevices += StubDevice("Galaxy A24", "02:00:00:00:00:24", "192.168.1.24")
        stub.lanDevices += StubDevice("Desktop", "02:00:00:00:00:03", "192.168.1.30")
        val settings = RouterSettings(host = "127.0.0.1:${stub.port}", username = "admin", password = stub.password)
        runBlocking {
            // The store is cleared before the settings are saved, so the model loads nothing left
            // by an earlier test.
            ctx.dataStore.edit { it.clear() }
            SettingsStore(ctx).saveSettings(settings)
        }
        // A new ViewModelStore gives each test its own model rather than one kept from an earlier
        // test.
        vm = ViewModelProvider(ViewModelStore(), ViewModelProvider.AndroidViewModelFactory.getInstance(ctx))[RouterViewModel::class.java]
        // Tests start only once the model holds the saved settings.
        await { it.settings == settings }
    }

    @After
    fun tearDown() = stub.stop()

    /**
     * Polls up to 15 seconds of wall-clock time, idling the main looper each round so posted work
     * runs. The assert fails with the current state once the deadline passes.
     */
    private fun await(done: (UiState) -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(vm.state.value)) return
            assertTrue("timed out; state: ${vm.state.value}", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /** Runs a write and waits for its message. */
    private fun write(action: () -> Unit): String {
        // A message left from a refresh or an earlier write would otherwise end the wait at once.
        vm.setMessage(null)
        action()
        // The loading flags must also be clear, so the state already holds the data re-read after
        // the write.
        await { it.message != null && !it.wlanLoading && !it.macLoading && !it.dnsLoading && !it.dhcpLoading }
        return vm.state.value.message!!
    }

    @Test
    fun wifiListsEditsAndChangesPasswordsKeepingOrReplacingTheStoredOne() {
        vm.refreshWlan()
        await { it.wlanAps.isNotEmpty() && !it.wlanLoading }
        assertEquals(listOf("Home", "Home-5G", "Guest"), vm.state.value.wlanAps.map { it.essid })
        assertEquals("home-pass-24", vm.state.value.currentWifiPassword)
        // The first two networks listed: the main one and the 5 GHz one.
        val (main, five) = vm.state.value.wlanAps

        write { vm.applyWlan(five, "Home-Five", true, 10, true) }
        // The stub's second AP took the new name, hidden flag and user limit.
        with(features.aps[1]) { assertEquals(listOf("Home-Five", true, 10), listOf(essid, hide, maxUsers)) }
        assertEquals("Home-Five", vm.state.value.wlanAps[1].essid)

        // updateStored: the new password becomes the stored one.
        write { vm.applyWlanPassword(main, "new-main-pass", true) }
        assertEquals("new-main-pass", features.aps[0].password)
        assertEquals("new-main-pass", vm.state.value.wifiPassword)
        // Without it, the router's own (main network) password stays stored.
        write { vm.applyWlanPassword(five, "new-five-pass", false) }
        assertEquals("new-five-pass", features.aps[1].password)
        assertEquals("new-main-pass", vm.state.value.wifiPassword)
        // The kept password is also the one persisted.
        assertEquals("new-main-pass", runBlocking { SettingsStore(ctx).loadWifiPassword() })
    }

    @Test
    fun lineInfoShowsDslValuesAndWanInstances() {
        vm.refreshLineInfo()
        await { it.lineInfo != null }
        val info = vm.state.value.lineInfo!!
        assertEquals("Up", info.dsl["Status"])
        assertEquals("40960", info.dsl["Downstream_current_rate"])
        // WAN instances are maps keyed by the router's field names, such as _InstID.
        assertEquals(listOf("WAN.1"), info.wanInstances.map { it["_InstID"] })
    }

    @Test
    fun rebootEndsTheSessionAndTheRouterAnswersAgainAfterward() {
        vm.refreshLineInfo()
        await { it.lineInfo != null }
        vm.rebootRouter()
        // Waits past the first progress message, until the model reports itself disconnected and
        // rebooting.
        await { !it.connected && it.rebooting && it.message != "جاري إعادة تشغيل الراوتر..." }
        assertEquals(1, features.reboots)
        // The stub counted one reboot and holds no sessions afterward.
        assertTrue(stub.sessions.isEmpty())
        vm.refreshMac()
        await { it.macFetch != null }
        assertNull(vm.state.value.macFetch!!.error)
        // The fetch after the reboot made a second login.
        assertEquals(2, stub.logins)
        // A successful refresh clears the flag, so the page shows its reboot button again.
        vm.refreshAll()
        // The awaited message counts the three seeded devices.
        await { it.message == "تم الاتصال بالراوتر — 3 جهاز متصل" }
        assertFalse(vm.state.value.rebooting)
    }

    @Test
    fun macFilterPolicyAddAndDeleteKeepTheA24DevicesAllowed() {
        vm.refreshAll()
        // Devices are loaded first, so an added rule can be matched to a device name.
        await { it.devices.size == 3 }
        vm.refreshMac()
        await { it.macFetch != null }
        assertEquals("Disabled", FeatureSync.policyGroup(FeatureSync.mainPolicy(vm.state.value.macFetch!!)!!.policy))

        // An allow list starts with the A24 device on it.
        write { vm.applyMacPolicy("Allow") }
        // The policy is set on every AP.
        assertTrue(features.aps.all { it.macPolicy == "Allow" })
        assertEquals(listOf("02:00:00:00:00:24"), features.macRules.map { it.mac })
        // The dash spelling is stored in colon form, as shown by the MACs below.
        write { vm.addMacRule("Kid", "02-00-00-00-00-01") }
        val rules = vm.state.value.macFetch!!.rules
        assertEquals(listOf("02:00:00:00:00:24", "02:00:00:00:00:01"), rules.map { it.mac })
        // The rule is matched to the seeded device with that MAC.
        assertEquals("Kid phone", rules[1].match)

        // A deny list takes the A24 device off and refuses to add it again.
        write { vm.applyMacPolicy("Deny") }
        assertEquals(listOf("02:00:00:00:00:01"), features.macRules.map { it.mac })
        assertEquals("Deny", FeatureSync.policyGroup(FeatureSync.mainPolicy(vm.state.value.macFetch!!)!!.policy))
        write { vm.addMacRule("A24", "02:00:00:00:00:24") }
        // The refused add leaves only the Kid rule.
        assertEquals(1, features.macRules.size)

        write { vm.deleteMacRule(vm.state.value.macFetch!!.rules.single()) }
        assertTrue(features.macRules.isEmpty())
        assertTrue(vm.state.value.macFetch!!.rules.isEmpty())
    }

    @Test
    fun dnsShowsTheServersAndAppliesNewOnes() {
        vm.refreshDns()
        await { it.dnsFetch != null }
        // The stub's starting first DNS server.
        assertEquals("192.168.1.1", vm.state.value.dnsFetch!!.info!!.server1)
        write { vm.applyDns("1.1.1.3", "1.0.0.3") }
        // The DNS servers are written into the stub's DHCP settings.
        assertEquals(listOf("1.1.1.3", "1.0.0.3"), listOf(features.dhcp["DNSServer1"], features.dhcp["DNSServer2"]))
        with(vm.state.value.dnsFetch!!.info!!) { assertEquals(listOf("1.1.1.3", "1.0.0.3"), listOf(server1, server2)) }
    }

    @Test
    fun dhcpShowsHostsAndAddsChangesAndDeletesBindings() {
        vm.refreshDhcp()
        await { it.dhcpFetch != null }
        val first = vm.state.value.dhcpFetch!!
        assertEquals("1", first.basic["ServerEnable"])
        // The three seeded devices show as hosts, none of them reserved yet.
        assertEquals(3, first.hosts.size)
        assertFalse(first.hosts.any { it.reserved })

        write { vm.addDhcpBinding("Kid phone", "02:00:00:00:00:01", "192.168.1.50") }
        assertEquals("192.168.1.50", features.bindings.single().ip)
        // The host with that MAC is now marked reserved.
        assertTrue(vm.state.value.dhcpFetch!!.hosts.single { it.mac == "02:00:00:00:00:01" }.reserved)
        // The same MAC again changes its binding instead of adding one.
        write { vm.addDhcpBinding("Kid phone", "02:00:00:00:00:01", "192.168.1.51") }
        // There is still one binding, now with the new address.
        assertEquals("192.168.1.51", features.bindings.single().ip)

        write { vm.deleteDhcpBinding(vm.state.value.dhcpFetch!!.bindings.single()) }
        assertTrue(features.bindings.isEmpty())
        // The model's re-read DHCP data shows no bindings either.
        assertTrue(vm.state.value.dhcpFetch!!.bindings.isEmpty())
    }
}
