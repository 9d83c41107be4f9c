/*
 * Holds the whole router-control screen state in one StateFlow of UiState and turns user actions
 * into router calls plus local persistence. Each action launches in viewModelScope, usually
 * reloads RouterSettings from SettingsStore, and calls a ParentalSync, WlanSync, LineSync or
 * FeatureSync helper with the single shared RouterClient. The outcome is folded back into the
 * state with copy, and a user-facing message is usually set. Parental rules live both locally and
 * on the router, matched by name. pendingSync marks a rule whose last router call failed, so
 * blockDevice and retryBlock can finish it later. Each section has its own loading flag, raised
 * before its call and cleared after it.
 */
package com.velbeza.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velbeza.app.data.*
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RouterViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Persistence for settings, rules, schedules, theme, PIN, the saved Wi-Fi password and the
     * dismissed update code; every action reads settings from here rather than from state.
     */
    internal val store = SettingsStore(app)
    /**
     * One client is shared by every action, so login state seen by isLoggedIn and cleared by
     * logout belongs to this ViewModel's lifetime.
     */
    internal val client = RouterClient()

    /**
     * Resets only when a new ViewModel is created, so the automatic update check runs at most once
     * per instance.
     */
    private var autoUpdateChecked = false

    /**
     * Single source of truth; the UI sees only the read-only view below, and every change goes
     * through update with copy so concurrent coroutines don't overwrite each other's fields.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Until this coroutine finishes, state holds UiState defaults. All stored values are read
     * first and then applied in one update, so observers never see a half-loaded state.
     */
    init {
        viewModelScope.launch {
            val settings = store.loadSettings()
            val rules = store.loadRules()
            val schedules = store.loadSchedules()
            val pinSet = store.isPinSet()
            val savedTheme = store.loadThemeMode()
            val savedWifiPassword = store.loadWifiPassword()
            _state.update {
                it.copy(
                    settings = settings,
                    rules = rules,
                    schedules = schedules,
                    pinSet = pinSet,
                    themeMode = savedTheme,
                    wifiPassword = savedWifiPassword
                )
            }
            // تأكد إن مؤقت الجدولة الدوري مُفعَّل
            ScheduleWorker.enqueuePeriodic(app)
        }
    }

    /**
     * State changes at once so the UI reacts immediately; the store write happens afterwards in
     * its own coroutine.
     */
    fun setThemeMode(mode: String) {
        _state.update { it.copy(themeMode = mode) }
        viewModelScope.launch { store.saveThemeMode(mode) }
    }

    /**
     * Passing null clears the current message.
     */
    fun setMessage(msg: String?) {
        _state.update { it.copy(message = msg) }
    }

    /** فحص تلقائي للتحديثات عند الفتح — مرة واحدة بالجلسة، وبشكل صامت تماماً عند أي خطأ. */
    fun checkUpdateOnOpen() {
        // The flag is set before launching, so a second call made while the first check is still
        // running returns here too.
        if (autoUpdateChecked) return
        autoUpdateChecked = true
        viewModelScope.launch {
            try {
                val result = UpdateCheck.check()
                if (result is UpdateCheckResult.Available) {
                    // A version the user dismissed earlier is never offered again automatically. A
                    // newer versionCode differs from the stored one, so it still shows.
                    val dismissed = store.loadDismissedUpdateCode()
                    if (result.info.versionCode != dismissed) {
                        _state.update { it.copy(updateAvailable = result.info) }
                    }
                }
            } catch (_: Exception) {
                // صامت — لا يزعج المستخدم نهائياً
            }
        }
    }

    /**
     * Does nothing when no update is shown; otherwise it hides the dialog and records its
     * versionCode so checkUpdateOnOpen skips that version from then on.
     */
    fun dismissUpdate() {
        val current = _state.value.updateAvailable ?: return
        _state.update { it.copy(updateAvailable = null) }
        viewModelScope.launch { store.saveDismissedUpdateCode(current.versionCode) }
    }

    /**
     * Hides the dialog without recording anything, so the same version can be offered again by a
     * later automatic check.
     */
    fun clearUpdateDialog() = _state.update { it.copy(updateAvailable = null) }

    /** فحص يدوي — يرجّع النتيجة زي ما هي للعرض. */
    suspend fun checkUpdateManual(): UpdateCheckResult = UpdateCheck.check()

    /**
     * Reloads devices and router rules together, merges the router rules into the local list, and
     * decides the connected flag.
     */
    fun refreshAll() {
        viewModelScope.launch {
            // message is cleared at the start so an old result is not shown while loading.
            _state.update { it.copy(loading = true, message = null) }
            val settings = store.loadSettings()
            // Login, then devices and parental rules; the Pair is split into the device result and
            // the parental-rules result.
            val (fetch, fetched) = refreshAllFetch(this@RouterViewModel, settings)

            // وجدنا الـ tag — خزّنه
            if (fetched.tag.isNotBlank() && fetched.tag != settings.parentalScript) {
                // A non-blank tag that differs from the saved parentalScript replaces it in
                // settings, both stored and in state, so later rule calls use it.
                val updated = settings.copy(parentalScript = fetched.tag)
                store.saveSettings(updated)
                _state.update { it.copy(settings = updated) }
            }

            // An empty router list leaves local rules untouched. A non-empty one replaces them:
            // local rules with no match on the router are not carried into merged.
            if (fetched.rules.isNotEmpty()) {
                val localRules = _state.value.rules
                val merged = fetched.rules.map { routerRule ->
                    val local = localRules.find {
                        it.name.equals(routerRule.name, true) ||
                            (it.mac.isNotBlank() && routerRule.mac.isNotBlank() &&
                                it.mac.equals(routerRule.mac, true))
                    }
                    // A matched rule keeps its local name and MAC (router MAC only if local is
                    // blank), takes instanceId and enabled from the router, and clears pendingSync
                    // because the router state is now known.
                    if (local != null) {
                        local.copy(
                            instanceId = routerRule.instanceId,
                            enabled = routerRule.enabled,
                            mac = local.mac.ifBlank { routerRule.mac },
                            pendingSync = false
                        )
                    } else routerRule
                }
                store.saveRules(merged)
                _state.update { it.copy(rules = merged) }
            }

            // Disconnected only when all three hold: an error, no devices, and no session. An
            // error with some devices or a live session still counts as connected.
            if (fetch.error != null && fetch.devices.isEmpty() && !client.isLoggedIn()) {
                _state.update { it.copy(loading = false, connected = false, message = fetch.error) }
                return@launch
            }

            // On success the message is a connection notice with the device count; a non-fatal
            // fetch error takes its place.
            _state.update {
                it.copy(
                    loading = false,
                    devices = fetch.devices,
                    connected = true,
                    rebooting = false,
                    message = fetch.error
                        ?: "تم الاتصال بالراوتر — ${fetch.devices.size} جهاز متصل"
                )
            }
        }
    }

    /**
     * enabled means blocked: an enabled rule is unblocked and a disabled one blocked. The local
     * rule flips even when the router call fails, and then pendingSync marks it.
     */
    fun toggleRule(rule: ParentalRule) {
        viewModelScope.launch { toggleRuleAction(this@RouterViewModel, rule) }
    }

    /** حظر جهاز (يربط القاعدة بالـ MAC). لو كان محظور وغير مؤكد، يحاول يكمّل المزامنة. */
    fun blockDevice(device: RouterDevice) {
        // Blocks by MAC: an existing rule for this MAC is reused, otherwise a new enabled rule is
        // created locally and then on the router.
        viewModelScope.launch {
            // MACs are compared ignoring case, since new rules store the MAC uppercased.
            val existing = _state.value.rules.find { it.mac.equals(device.mac, true) }
            val settings = store.loadSettings()

            if (existing != null) {
                // Blocked locally but never confirmed by the router: resend the block instead of
                // reporting it as already blocked.
                if (existing.enabled && existing.pendingSync) {
                    retryBlock(existing)
                    return@launch
                }
                if (existing.enabled) {
                    _state.update { it.copy(message = "${existing.name} محظور أصلا") }
                    return@launch
                }
                // toggleRule starts its own coroutine, so this one returns before the router call
                // completes.
                toggleRule(existing)
                return@launch
            }

            // Example: device "Phone" with rules "Phone" and "Phone 2" already present gives
            // "Phone 3"; a blank device name falls back to the MAC.
            val baseName = device.name.ifBlank { device.mac }
            var candidateName = baseName
            var suffix = 2
            // Names must be unique because toggleRule, retryBlock and openTemporarily find rules
            // by name.
            while (_state.value.rules.any { it.name == candidateName }) {
                candidateName = "$baseName $suffix"
                suffix++
            }

            val rule = ParentalRule(
                name = candidateName,
                mac = device.mac.uppercase(),
                enabled = true
            )

            // The rule is shown and stored as blocked before the router is contacted, so it
            // survives even if the call fails or the app stops.
            val newRules = _state.value.rules + rule
            _state.update { it.copy(rules = newRules) }
            store.saveRules(newRules)

            val result = ParentalSync.createRule(client, settings, rule)
            // Reads the current list again rather than reusing newRules, so changes made during
            // createRule are not lost.
            val finalRules = _state.value.rules.map {
                if (it.name == candidateName) it.copy(pendingSync = result is RouterResult.Failure) else it
            }
            store.saveRules(finalRules)

            _state.update {
                it.copy(
                    rules = finalRules,
                    message = when (result) {
                        is RouterResult.Success -> "تم حظر $candidateName"
                        is RouterResult.Failure -> result.message
                    }
                )
            }
        }
    }

    /** إعادة محاولة حظر قاعدة كانت "محظورة غير مؤكدة". */
    fun retryBlock(rule: ParentalRule) {
        // Sends only a block request. enabled is left alone and only pendingSync is updated:
        // cleared on success, kept on failure.
        viewModelScope.launch {
            val settings = store.loadSettings()
            val result = ParentalSync.applyRule(client, settings, rule, block = true)
            val updated = _state.value.rules.map {
                if (it.name == rule.name) it.copy(pendingSync = result is RouterResult.Failure) else it
            }
            store.saveRules(updated)
            _state.update {
                it.copy(
                    rules = updated,
                    message = when (result) {
                        is RouterResult.Success -> "تم حظر ${rule.name}"
                        is RouterResult.Failure -> result.message
                    }
                )
            }
        }
    }

    /**
     * فك حظر جهاز — يوقف قاعدته لو موجودة. لو مفيهاش قاعدة، خلاص مش محظور.
     */
    fun unblockDevice(device: RouterDevice) {
        // Never creates a rule: no rule, or a disabled one, means the device is already open.
        viewModelScope.launch {
            val existing = _state.value.rules.find { it.mac.equals(device.mac, true) }
            // Only a rule that is currently enabled is toggled, so toggleRule always unblocks
            // here.
            if (existing != null && existing.enabled) {
                toggleRule(existing)
            } else {
                _state.update { it.copy(message = "الجهاز مفتوح أصلا") }
            }
        }
    }

    /** ربط قاعدة بجهاز موجود عشان تظهر تحته في القائمة. */
    fun linkRuleToMac(ruleName: String, mac: String) {
        // Only the MAC changes, stored uppercased to match rules made by blockDevice. An unknown
        // ruleName leaves the list unchanged but still shows the success message.
        viewModelScope.launch {
            val updated = _state.value.rules.map {
                if (it.name == ruleName) it.copy(mac = mac.uppercase()) else it
            }
            store.saveRules(updated)
            _state.update {
                it.copy(
                    rules = updated,
                    message = "تم ربط $ruleName بالجهاز"
                )
            }
        }
    }

    /**
     * Router calls run one after another inside map. Every rule ends up enabled locally whether or
     * not its call succeeded.
     */
    fun blockAll() {
        viewModelScope.launch {
            val settings = store.loadSettings()
            // Counts failed router calls. Example: three disabled rules with one failing give
            // failures = 1, one rule left with pendingSync, and the partial-success message.
            var failures = 0
            // Rules that are already enabled are passed through without contacting the router.
            val updated = _state.value.rules.map { rule ->
                if (!rule.enabled) {
                    val r = ParentalSync.applyRule(client, settings, rule, block = true)
                    val isFailure = r is RouterResult.Failure
                    if (isFailure) failures++
                    rule.copy(enabled = true, pendingSync = isFailure)
                } else rule
            }
            // Stored and published once after all calls, so a failure part-way never leaves the
            // list half written.
            store.saveRules(updated)
            _state.update {
                it.copy(
                    rules = updated,
                    message = if (failures == 0) "تم حظر كل الأجهزة"
                    else "تم الحظر محليا، بس $failures قاعدة لم يؤكدها الراوتر"
                )
            }
        }
    }

    /**
     * Opens the rule now and, only if the router confirms, schedules ScheduleWorker to close it
     * again after the given minutes.
     */
    fun openTemporarily(rule: ParentalRule, minutes: Long) {
        viewModelScope.launch {
            // نفتح المحلي دايماً قبل ما نكلم الراوتر
            val openLocally = _state.value.rules.map {
                if (it.name == rule.name) it.copy(enabled = false, pendingSync = true) else it
            }
            _state.update { it.copy(rules = openLocally) }
            store.saveRules(openLocally)

            val settings = store.loadSettings()
            val result = ParentalSync.applyRule(client, settings, rule, block = false)

            // pendingSync stays true only on failure. Either way the rule stays open locally
            // (enabled = false).
            val finalState = _state.value.rules.map {
                if (it.name == rule.name) it.copy(pendingSync = result is RouterResult.Failure) else it
            }
            store.saveRules(finalState)

            // With no confirmed unblock no timer is queued, so nothing re-blocks the rule
            // automatically.
            if (result is RouterResult.Success) {
                ScheduleWorker.enqueueTimer(getApplication(), rule.name, minutes)
                _state.update {
                    it.copy(
                        rules = finalState,
                        message = "تم فتح ${rule.name} لمدة $minutes دقيقة — هيتقفل لوحده بعدها"
                    )
                }
            } else {
                _state.update {
                    it.copy(
                        rules = finalState,
                        message = if (result is RouterResult.Failure) result.message
                        else "فشل فتح ${rule.name}"
                    )
                }
            }
        }
    }

    /**
     * Fetches access points and the current password; the cached password is passed in, and what
     * WlanSync does with it is up to that call.
     */
    fun refreshWlan() {
        viewModelScope.launch {
            _state.update { it.copy(wlanLoading = true) }
            val settings = store.loadSettings()
            val cached = store.loadWifiPassword()
            // fetch.currentPassword is non-null only when the router returned it; only then is it
            // saved over the cached value.
            val fetch = WlanSync.fetchWlan(client, settings, cached)
            // احفظ الباسورد اللي الراوتر ردّه لو موجود
            fetch.currentPassword?.let { store.saveWifiPassword(it) }
            // An empty AP list keeps the previous one, and success sets connected but an error
            // never clears it. Example: no password returned but two APs found means
            // currentWifiPassword becomes null.
            _state.update {
                it.copy(
                    wlanLoading = false,
                    wlanAps = if (fetch.aps.isNotEmpty()) fetch.aps else it.wlanAps,
                    connected = if (fetch.error == null) true else it.connected,
                    message = fetch.error,
                    wifiPassword = fetch.currentPassword ?: it.wifiPassword,
                    // باسورد الراوتر الحالي؛ لو مرجعش ولقينا شبكات نمسحه، وإلا نحتفظ بالقديم
                    currentWifiPassword = fetch.currentPassword ?: if (fetch.aps.isNotEmpty()) null else it.currentWifiPassword,
                )
            }
        }
    }

    /**
     * تطبيق إعدادات شبكة واي فاي محددة (الاسم، الإخفاء، أقصى عدد مستخدمين، التفعيل).
     */
    fun applyWlan(ap: WlanAp, essid: String, hide: Boolean, maxUserNum: Int, enable: Boolean) {
        // Applies name, hidden flag, user limit and enable state to one AP, then uses the fresh
        // read-back, if any, to update the lists and passwords.
        viewModelScope.launch {
            _state.update { it.copy(wlanLoading = true, message = null) }
            val settings = store.loadSettings()
            val cached = store.loadWifiPassword()
            // fresh may be null; every use below falls back to the existing state value.
            val applied = WlanSync.applySsid(client, settings, ap, essid, hide, maxUserNum, enable, cached)
            // لو طلع إعدادات جديدة بعد التطبيق فيها باسورد مقروء، نحدّث ونحفظ.
            applied.fresh?.currentPassword?.let { store.saveWifiPassword(it) }
            // The success message is taken from the shown outcome; a Failure shows the router's
            // own message instead.
            _state.update {
                it.copy(
                    wlanLoading = false,
                    wlanAps = applied.fresh?.aps?.takeIf { list -> list.isNotEmpty() } ?: it.wlanAps,
                    wifiPassword = applied.fresh?.currentPassword ?: it.wifiPassword,
                    currentWifiPassword = applied.fresh?.currentPassword ?: it.currentWifiPassword,
                    message = when (val r = applied.result) {
                        is RouterResult.Success -> "تم تطبيق إعدادات الواي فاي — الراوتر أكّد التغيير"
                        is RouterResult.Failure -> r.message
                    }
                )
            }
        }
    }

    /** يحفظ الباسورد اللي المستخدم دخّله محلياً (بدون تطبيقه على الراوتر). */
    fun saveWifiPassword(password: String) {
        // Changes only local state and storage; the router is not contacted.
        _state.update { it.copy(wifiPassword = password) }
        viewModelScope.launch { store.saveWifiPassword(password) }
    }

    /**
     * يغيّر باسورد شبكة محددة. لو نجح ومطلوب تحديث المحفوظ، الباسورد الجديد يبقى
     * المحفوظ؛ وإلا بيرجع للي الراوتر رده.
     */
    fun applyWlanPassword(ap: WlanAp, newPassword: String, updateStored: Boolean) {
        // Changes one AP's password; updateStored decides whether newPassword or the router's
        // read-back becomes the saved password.
        viewModelScope.launch {
            _state.update { it.copy(wlanLoading = true, message = null) }
            val settings = store.loadSettings()
            val cached = store.loadWifiPassword()
            val applied = WlanSync.applyPassword(client, settings, ap, newPassword, cached)
            val success = applied.result is RouterResult.Success
            // Example: success with updateStored = false saves the router-returned password if
            // present. Any failure also ends up on that path.
            if (success && updateStored) {
                store.saveWifiPassword(newPassword)
            } else {
                // فشل أو مطلوباش نحدّث المحفوظ — نحفظ اللي الراوتر نفسه رده.
                applied.fresh?.currentPassword?.let { store.saveWifiPassword(it) }
            }
            // Empty or missing fresh AP lists keep the old list, as in applyWlan.
            _state.update {
                it.copy(
                    wlanLoading = false,
                    wlanAps = applied.fresh?.aps?.takeIf { list -> list.isNotEmpty() } ?: it.wlanAps,
                    wifiPassword = when {
                        // The same condition sets both password fields, so they agree whenever the
                        // new password is adopted.
                        success && updateStored -> newPassword
                        else -> applied.fresh?.currentPassword ?: it.wifiPassword
                    },
                    currentWifiPassword = when {
                        success && updateStored -> newPassword
                        else -> applied.fresh?.currentPassword ?: it.currentWifiPassword
                    },
                    message = when (val r = applied.result) {
                        is RouterResult.Success -> "اتغيّر باسورد شبكة ${ap.essid} — اتصل بيها من جديد بالباسورد الجديد"
                        is RouterResult.Failure -> r.message
                    }
                )
            }
        }
    }

    // -------- معلومات الخط الأرضي --------

    fun refreshLineInfo() {
        // Loads line status. A failed fetch keeps the last lineInfo and leaves connected
        // unchanged.
        viewModelScope.launch {
            _state.update { it.copy(lineLoading = true) }
            val settings = store.loadSettings()
            val fetch = LineSync.fetchLineInfo(client, settings)
            // lineInfo is replaced only when the fetch returns one, so an error keeps the last
            // good value.
            _state.update {
                it.copy(
                    lineLoading = false,
                    lineInfo = fetch.info ?: it.lineInfo,
                    connected = if (fetch.error == null) true else it.connected,
                    message = fetch.error,
                )
            }
        }
    }

    // -------- الفيتشرز الإضافية --------

    /** عناوين MAC لأجهزة A24 اللي لازم نحميها في قواعد الـ MAC. */
    private fun protectedMacs(): Set<String> =
        (_state.value.devices.filter { it.name.contains("A24", true) }
            .map { FeatureSync.normalizeMac(it.mac) } +
            (_state.value.dhcpFetch?.hosts ?: emptyList())
                .filter { it.name.contains("A24", true) }
                .map { FeatureSync.normalizeMac(it.mac) })
            .filter { it.isNotBlank() }
            .toSet()

    /**
     * rebooting stays true only after a successful request; connected then drops to false because
     * the router is going down.
     */
    fun rebootRouter() {
        viewModelScope.launch {
            _state.update { it.copy(rebooting = true, message = "جاري إعادة تشغيل الراوتر...") }
            val settings = store.loadSettings()
            val r = FeatureSync.rebootRouter(client, settings)
            // On failure rebooting resets to false and connected keeps its value.
            _state.update {
                it.copy(
                    rebooting = r is RouterResult.Success,
                    connected = if (r is RouterResult.Success) false else it.connected,
                    message = when (r) {
                        is RouterResult.Success -> r.message
                        is RouterResult.Failure -> r.message
                    }
                )
            }
        }
    }

    /**
     * Keeps the previous macFetch on error; with none yet, it stores the failed fetch so the
     * screen still has its error details.
     */
    fun refreshMac() {
        viewModelScope.launch {
            _state.update { it.copy(macLoading = true) }
            val settings = store.loadSettings()
            val fetch = FeatureSync.fetchMac(client, settings)
            // Success sets connected to true; an error leaves it as it was.
            _state.update {
                it.copy(
                    macLoading = false,
                    macFetch = if (fetch.error == null) fetch else (it.macFetch ?: fetch),
                    connected = if (fetch.error == null) true else it.connected,
                    message = fetch.error,
                )
            }
        }
    }

    /**
     * mode is passed through to FeatureSync unchanged; the read-back MAC data replaces macFetch
     * when present.
     */
    fun applyMacPolicy(mode: String) {
        viewModelScope.launch {
            _state.update { it.copy(macLoading = true, message = null) }
            val settings = store.loadSettings()
            // protectedMacs() collects the normalized, non-blank MACs of devices and DHCP hosts
            // whose name contains "A24", ignoring case, and passes them as a set.
            val applied = FeatureSync.applyMacPolicy(client, settings, mode, protectedMacs())
            _state.update {
                it.copy(
                    macLoading = false,
                    macFetch = applied.mac ?: it.macFetch,
                    message = when (val r = applied.result) {
                        is RouterResult.Success -> r.message
                        is RouterResult.Failure -> r.message
                    }
                )
            }
        }
    }

    /**
     * Uses the same protected MAC set as applyMacPolicy; the result updates macFetch only if data
     * was read back.
     */
    fun addMacRule(name: String, mac: String) {
        viewModelScope.launch {
            _state.update { it.copy(macLoading = true, message = null) }
            val settings = store.loadSettings()
            // protectedMacs reads devices and dhcpFetch from state right now, so it depends on the
            // last refreshAll and refreshDhcp.
            val applied = FeatureSync.addMacRule(client, settings, name, mac, protectedMacs())
            _state.update {
                it.copy(
                    macLoading = false,
                    macFetch = applied.mac ?: it.macFetch,
                    message = when (val r = applied.result) {
                        is RouterResult.Success -> r.message
                        is RouterResult.Failure -> r.message
                    }
                )
            }
        }
    }

    /**
     * Unlike add and policy changes, deletion passes no protected MAC set.
     */
    fun deleteMacRule(rule: MacRule) {
        viewModelScope.launch {
            _state.update { it.copy(macLoading = true, message = null) }
            val settings = store.loadSettings()
            // applied.mac is null when no read-back was returned, and the old MAC data then stays.
            val applied = FeatureSync.deleteMacRule(client, settings, rule)
            _state.update {
                it.copy(
                    macLoading = false,
                    macFetch = applied.mac ?: it.macFetch,
                    message = when (val r = applied.result) {
                        is RouterResult.Success -> r.message
                        is RouterResult.Failure -> r.message
                    }
                )
            }
        }
    }

    /**
     * Unlike refreshMac and refreshDhcp, the new fetch is kept whenever it carries info, even if
     * it also reports an error.
     */
    fun refreshDns() {
        viewModelScope.launch {
            _state.update { it.copy(dnsLoading = true) }
            val settings = store.loadSettings()
            val fetch = FeatureSync.fetchDns(client, settings)
            // With no info and no earlier DNS data, the info-less fetch is stored so its error can
            // be shown.
            _state.update {
                it.copy(
                    dnsLoading = false,
                    dnsFetch = if (fetch.info != null) fetch else (it.dnsFetch ?: fetch),
                    connected = if (fetch.error == null) true else it.connected,
                    message = fetch.error,
                )
            }
        }
    }

    /**
     * Sends both DNS servers in one call; read-back DNS data replaces dnsFetch when present.
     */
    fun applyDns(server1: String, server2: String) {
        viewModelScope.launch {
            _state.update { it.copy(dnsLoading = true, message = null) }
            val settings = store.loadSettings()
            val applied = FeatureSync.applyDns(client, settings, server1, server2)
            // The DNS servers live in the DHCP server's settings, so the read-back fields replace
            // dhcpFetch's basic and its hosts stay for protectedMacs; with no read-back it is cleared.
            _state.update {
                it.copy(
                    dnsLoading = false,
                    dnsFetch = applied.dns ?: it.dnsFetch,
                    dhcpFetch = applied.dns?.info?.let { d -> it.dhcpFetch?.copy(basic = d.fields) },
                    message = when (val r = applied.result) {
                        is RouterResult.Success -> r.message
                        is RouterResult.Failure -> r.message
                    }
                )
            }
        }
    }

    /**
     * Same pattern as refreshMac: previous data survives an error, and the first failed fetch is
     * stored if nothing existed.
     */
    fun refreshDhcp() {
        viewModelScope.launch {
            _state.update { it.copy(dhcpLoading = true) }
            val settings = store.loadSettings()
            val fetch = FeatureSync.fetchDhcp(client, settings)
            // Success also marks the router connected.
            _state.update {
                it.copy(
                    dhcpLoading = false,
                    dhcpFetch = if (fetch.error == null) fetch else (it.dhcpFetch ?: fetch),
                    connected = if (fetch.error == null) true else it.connected,
                    message = fetch.error,
                )
            }
        }
    }

    /**
     * Adds a name, MAC and IP binding; the DHCP data read back replaces dhcpFetch when present.
     */
    fun addDhcpBinding(name: String, mac: String, ip: String) {
        viewModelScope.launch {
            _state.update { it.copy(dhcpLoading = true, message = null) }
            val settings = store.loadSettings()
            val applied = FeatureSync.addDhcpBinding(client, settings, name, mac, ip)
            _state.update {
                it.copy(
                    dhcpLoading = false,
                    dhcpFetch = applied.dhcp ?: it.dhcpFetch,
                    message = when (val r = applied.result) {
                        is RouterResult.Success -> r.message
                        is RouterResult.Failure -> r.message
                    }
                )
            }
        }
    }

    /**
     * Removes one binding and keeps the old dhcpFetch if nothing is read back.
     */
    fun deleteDhcpBinding(binding: DhcpBinding) {
        viewModelScope.launch {
            _state.update { it.copy(dhcpLoading = true, message = null) }
            val settings = store.loadSettings()
            val applied = FeatureSync.deleteDhcpBinding(client, settings, binding)
            _state.update {
                it.copy(
                    dhcpLoading = false,
                    dhcpFetch = applied.dhcp ?: it.dhcpFetch,
                    message = when (val r = applied.result) {
                        is RouterResult.Success -> r.message
                        is RouterResult.Failure -> r.message
                    }
                )
            }
        }
    }

    /**
     * Stored first and then published; later actions see the change through store.loadSettings.
     */
    fun saveSettings(settings: RouterSettings) {
        viewModelScope.launch {
            store.saveSettings(settings)
            // The session belongs to the old settings; the next call logs in with the saved ones.
            RouterClient.endSession()
            _state.update { it.copy(settings = settings, message = "تم حفظ الإعدادات") }
        }
    }

    /**
     * At most one schedule per rule name. Example: saving a schedule for "Phone" drops the old
     * "Phone" entry and appends the new one at the end.
     */
    fun saveSchedule(schedule: RuleSchedule) {
        viewModelScope.launch {
            // filter plus append replaces an existing entry instead of adding a duplicate.
            val updated = _state.value.schedules
                .filter { it.ruleName != schedule.ruleName } + schedule
            store.saveSchedules(updated)
            _state.update { it.copy(schedules = updated, message = "تم حفظ الجدولة لـ ${schedule.ruleName}") }
            // تفعيل الـ Worker الدوري
            ScheduleWorker.enqueuePeriodic(getApplication())
        }
    }

    /**
     * Only the schedule list changes; the periodic worker queued by init and saveSchedule stays in
     * place.
     */
    fun deleteSchedule(ruleName: String) {
        viewModelScope.launch {
            val updated = _state.value.schedules.filter { it.ruleName != ruleName }
            store.saveSchedules(updated)
            _state.update { it.copy(schedules = updated) }
        }
    }

    /**
     * Suspends until the store has saved the PIN, so pinSet becomes true only after the write.
     */
    suspend fun setPin(pin: String) {
        store.setPin(pin)
        _state.update { it.copy(pinSet = true) }
    }

    /**
     * Comparison is done by the store; no state changes here.
     */
    suspend fun checkPin(pin: String): Boolean = store.checkPin(pin)

    /**
     * Unlocks for this ViewModel's lifetime only; nothing is persisted.
     */
    fun markPinUnlocked() = _state.update { it.copy(pinUnlocked = true) }

    /**
     * Reads the store directly instead of the cached pinSet in state.
     */
    suspend fun isPinSet(): Boolean = store.isPinSet()

    /**
     * connected is set false once client.logout returns, whatever it did.
     */
    fun logout() {
        viewModelScope.launch {
            val settings = store.loadSettings()
            // Runs on the shared client, so later actions start without this session.
            client.logout(settings)
            _state.update { it.copy(connected = false) }
        }
    }
}
