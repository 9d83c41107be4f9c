/*
 * Checks that SettingsStore keeps a PIN, the router settings, the rules, the schedules and the
 * theme mode, as read back by a fresh SettingsStore over Robolectric's application context. store
 * is a getter, so every use builds a new instance, and each check reads what was saved, not a
 * field of one object.
 */
package com.velbeza.app.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val store get() = SettingsStore(ApplicationProvider.getApplicationContext())

    @Test
    fun pinSetAndChecked() = runBlocking {
        // Clearing first means the test starts with no PIN, whatever the store already holds.
        store.clearPin()
        assertFalse(store.isPinSet())
        // With no PIN set, any entered PIN fails.
        assertFalse(store.checkPin("1234"))
        store.setPin("1234")
        assertTrue(store.isPinSet())
        assertTrue(store.checkPin("1234"))
        assertFalse(store.checkPin("4321"))
        // A new PIN replaces the old one.
        store.setPin("0000")
        // A fresh store no longer accepts the old PIN.
        assertFalse(SettingsStore(ApplicationProvider.getApplicationContext()).checkPin("1234"))
    }

    @Test
    fun savedValuesSurviveANewStore() = runBlocking {
        val settings = RouterSettings(host = "127.0.0.1:1", username = "u", password = "p", useHttps = true, parentalScript = "s")
        // Every constructor argument is given, so the round trip covers each of them.
        val rules = listOf(ParentalRule("Kid", "AA:BB:CC:DD:EE:FF", true, false, 60, 120, "Ban", true, "inst1"))
        // The window crosses midnight and the mask has alternate days set, so neither is a default
        // value.
        val schedules = listOf(RuleSchedule("Kid", true, 23 * 60, 7 * 60, 0b0101010))
        store.saveSettings(settings)
        store.saveRules(rules)
        store.saveSchedules(schedules)
        store.saveThemeMode("dark")
        val fresh = SettingsStore(ApplicationProvider.getApplicationContext())
        // assertEquals compares with equals, so these pass only if the saved values come back
        // equal.
        assertEquals(settings, fresh.loadSettings())
        assertEquals(rules, fresh.loadRules())
        assertEquals(schedules, fresh.loadSchedules())
        assertEquals("dark", fresh.loadThemeMode())
    }
}
