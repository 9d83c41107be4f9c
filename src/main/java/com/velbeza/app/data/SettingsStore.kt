/*
 * Persists the app's router connection settings, theme, WiFi password, dismissed update code, PIN
 * state, parental rules, schedules and device names in one preferences DataStore reached through
 * context.dataStore. Each loader reads a single snapshot with first() and fills in a default for
 * any missing key, while each saver runs one edit transaction. Rules, schedules and device names
 * are stored as JSON text, so each save method must write the same keys its matching load method
 * reads.
 */
package com.velbeza.app.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class SettingsStore(private val context: Context) {

    /**
     * These strings are the names stored on disk, so renaming one leaves any value saved under the
     * old name unreadable.
     */
    private object Keys {
        val HOST = stringPreferencesKey("router_host")
        val USERNAME = stringPreferencesKey("router_username")
        val PASSWORD = stringPreferencesKey("router_password")
        val USE_HTTPS = booleanPreferencesKey("router_use_https")
        val PARENTAL_SCRIPT = stringPreferencesKey("parental_script")
        val PIN_HASH = stringPreferencesKey("pin_hash")
        val PIN_SET = booleanPreferencesKey("pin_set")
        val RULES_JSON = stringPreferencesKey("rules_json")
        val SCHEDULES_JSON = stringPreferencesKey("schedules_json")
        val DEVICE_NAMES_JSON = stringPreferencesKey("device_names_json")
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val WIFI_PASSWORD = stringPreferencesKey("wifi_password")
        val DISMISSED_UPDATE_CODE = intPreferencesKey("dismissed_update_code")
    }

    suspend fun loadSettings(): RouterSettings {
        val prefs = context.dataStore.data.first()
        return RouterSettings(
            host = prefs[Keys.HOST] ?: "192.168.1.1",
            username = prefs[Keys.USERNAME] ?: "admin",
            password = prefs[Keys.PASSWORD] ?: "",
            useHttps = prefs[Keys.USE_HTTPS] ?: false,
            parentalScript = prefs[Keys.PARENTAL_SCRIPT] ?: ""
        )
    }

    suspend fun saveSettings(settings: RouterSettings) {
        // All five fields are written in one edit block, so they are committed together and a
        // reader never sees a mix of old and new values.
        context.dataStore.edit { prefs ->
            prefs[Keys.HOST] = settings.host
            prefs[Keys.USERNAME] = settings.username
            prefs[Keys.PASSWORD] = settings.password
            prefs[Keys.USE_HTTPS] = settings.useHttps
            prefs[Keys.PARENTAL_SCRIPT] = settings.parentalScript
        }
    }

    // ── Theme ──
    suspend fun loadThemeMode(): String =
        context.dataStore.data.map { it[Keys.THEME_MODE] ?: "system" }.first()

    suspend fun saveThemeMode(mode: String) {
        context.dataStore.edit { it[Keys.THEME_MODE] = mode }
    }

    // ── WiFi password ──
    suspend fun loadWifiPassword(): String =
        context.dataStore.data.map { it[Keys.WIFI_PASSWORD] ?: "" }.first()

    suspend fun saveWifiPassword(password: String) {
        context.dataStore.edit { it[Keys.WIFI_PASSWORD] = password }
    }

    // ── Dismissed update ──
    suspend fun loadDismissedUpdateCode(): Int =
        context.dataStore.data.map { it[Keys.DISMISSED_UPDATE_CODE] ?: 0 }.first()

    suspend fun saveDismissedUpdateCode(code: Int) {
        context.dataStore.edit { it[Keys.DISMISSED_UPDATE_CODE] = code }
    }

    // ── PIN ──

    /** Returns true if a PIN has been set. */
    suspend fun isPinSet(): Boolean =
        context.dataStore.data.map { it[Keys.PIN_SET] ?: false }.first()

    /**
     * The PIN gets the fixed prefix before hashing, and checkPin builds the same prefixed string,
     * so changing the prefix in only one place makes every check fail.
     */
    suspend fun setPin(pin: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.PIN_HASH] = sha256Hex("velbeza-pin:$pin")
            prefs[Keys.PIN_SET] = true
        }
    }

    suspend fun checkPin(pin: String): Boolean {
        // With no stored hash the check returns false whatever PIN_SET says.
        val stored = context.dataStore.data.first()[Keys.PIN_HASH] ?: return false
        return stored == sha256Hex("velbeza-pin:$pin")
    }

    /** Removes the stored PIN hash and marks the PIN as unset. */
    suspend fun clearPin() {
        // Removing the hash and clearing the flag in one edit keeps isPinSet and checkPin in
        // agreement.
        context.dataStore.edit { prefs ->
            prefs.remove(Keys.PIN_HASH)
            prefs[Keys.PIN_SET] = false
        }
    }

    // ── Rules ──

    fun defaultRules(): List<ParentalRule> = listOf(
        ParentalRule(name = "Jordan", mac = "", enabled = false),
        ParentalRule(name = "Taylor", mac = "", enabled = false),
        ParentalRule(name = "Desktop", mac = "", enabled = true),
        ParentalRule(name = "My TV", mac = "", enabled = false),
        ParentalRule(name = "Tablet", mac = "", enabled = true),
        ParentalRule(name = "Hyper", mac = "", enabled = true),
    )

    /**
     * Never returns an empty list: a missing key, a parse error or a list with no usable objects
     * all give defaultRules(). Missing fields take per-field defaults, such as endMinutes 1439 (23
     * × 60 + 59).
     */
    suspend fun loadRules(): List<ParentalRule> {
        val json = context.dataStore.data.first()[Keys.RULES_JSON] ?: return defaultRules()
        return try {
            val array = JSONArray(json)
            val list = mutableListOf<ParentalRule>()
            for (i in 0 until array.length()) {
                // optJSONObject gives null for an entry that is not an object, so that entry is
                // skipped rather than failing the whole load.
                val obj = array.optJSONObject(i) ?: continue
                list.add(
                    ParentalRule(
                        name = obj.optString("name", ""),
                        mac = obj.optString("mac", ""),
                        enabled = obj.optBoolean("enabled", false),
                        daysEveryday = obj.optBoolean("daysEveryday", true),
                        startMinutes = obj.optInt("startMinutes", 0),
                        endMinutes = obj.optInt("endMinutes", 1439),
                        action = obj.optString("action", "Ban Internet Access"),
                        pendingSync = obj.optBoolean("pendingSync", false),
                        instanceId = obj.optString("instanceId", ""),
                    )
                )
            }
            // A stored "[]" lands here and is replaced by the defaults.
            list.ifEmpty { defaultRules() }
        } catch (e: Exception) {
            defaultRules()
        }
    }

    /**
     * Writes every field that loadRules reads, under the same key names. Saving an empty list
     * stores "[]", which loads back as defaultRules().
     */
    suspend fun saveRules(rules: List<ParentalRule>) {
        val array = JSONArray()
        rules.forEach { rule ->
            array.put(JSONObject().apply {
                put("name", rule.name)
                put("mac", rule.mac)
                put("enabled", rule.enabled)
                put("daysEveryday", rule.daysEveryday)
                put("startMinutes", rule.startMinutes)
                put("endMinutes", rule.endMinutes)
                put("action", rule.action)
                put("pendingSync", rule.pendingSync)
                put("instanceId", rule.instanceId)
            })
        }
        // The whole array replaces the previous value, so callers must pass the full rule list and
        // not only the rules that changed.
        context.dataStore.edit { prefs -> prefs[Keys.RULES_JSON] = array.toString() }
    }

    // ── Schedules ──

    suspend fun loadSchedules(): List<RuleSchedule> {
        // Unlike rules, a missing or unreadable value gives an empty list, not defaults.
        val json = context.dataStore.data.first()[Keys.SCHEDULES_JSON] ?: return emptyList()
        return try {
            val array = JSONArray(json)
            val list = mutableListOf<RuleSchedule>()
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                list.add(
                    RuleSchedule(
                        ruleName = obj.optString("ruleName", ""),
                        enabled = obj.optBoolean("enabled", false),
                        startMinutes = obj.optInt("startMinutes", 23 * 60),
                        endMinutes = obj.optInt("endMinutes", 7 * 60),
                        daysMask = obj.optInt("daysMask", 0b1111111),
                    )
                )
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * The keys here must match those read in loadSchedules. Otherwise saved values fall back to
     * their defaults on the next load.
     */
    suspend fun saveSchedules(schedules: List<RuleSchedule>) {
        val array = JSONArray()
        schedules.forEach { s ->
            array.put(JSONObject().apply {
                put("ruleName", s.ruleName)
                put("enabled", s.enabled)
                put("startMinutes", s.startMinutes)
                put("endMinutes", s.endMinutes)
                put("daysMask", s.daysMask)
            })
        }
        context.dataStore.edit { prefs -> prefs[Keys.SCHEDULES_JSON] = array.toString() }
    }

    // ── Device names ──

    suspend fun loadDeviceNames(): Map<String, String> {
        val json = context.dataStore.data.first()[Keys.DEVICE_NAMES_JSON] ?: return emptyMap()
        return try {
            // The stored value is a JSON object whose keys map straight to entries in the result.
            val obj = JSONObject(json)
            val map = mutableMapOf<String, String>()
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // optString returns the text form of a non-string value and "" for a null one.
                map[k] = obj.optString(k, "")
            }
            map
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * A Map has no duplicate keys, so each name is written once. An empty map is stored as "{}"
     * and loads back empty.
     */
    suspend fun saveDeviceNames(names: Map<String, String>) {
        val obj = JSONObject()
        names.forEach { (k, v) -> obj.put(k, v) }
        // The object replaces the previous value in full, so names missing from the argument are
        // dropped.
        context.dataStore.edit { prefs -> prefs[Keys.DEVICE_NAMES_JSON] = obj.toString() }
    }
}
