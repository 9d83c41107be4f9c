/*
 * Reads and writes the router's parental-control rules. They live in one script whose tag the
 * parentCtrl menu page names (else settings.parentalScript); its reply lists OBJ_PARENTAL_RULE_ID
 * instances, and a form posted to it adds a rule or switches one on (block) or off (open). enabled
 * means blocked, as in ParentalRule. The *Locked functions expect routerMutex to be held
 * (fetchRules, applyRule and createRule take it); each logs in first and, when the router answers
 * SessionTimeout, logs in again once and repeats.
 */
package com.velbeza.app.data

import kotlinx.coroutines.sync.Mutex
import java.util.Locale

object ParentalSync {
    /** Keeps rule reads and writes from interleaving, across view models and workers. */
    val routerMutex = Mutex()

    /** The router's rules, the script tag they came from, and an error when the read failed. */
    data class FetchedRules(val rules: List<ParentalRule>, val tag: String, val error: String?)

    private const val RULES_OBJ = "OBJ_PARENTAL_RULE_ID"
    private const val SESSION_TIMEOUT = "الروتر قفل الجلسة (SessionTimeout)"

    internal suspend fun fetchRulesLocked(client: RouterClient, settings: RouterSettings): FetchedRules {
        val login = client.login(settings)
        if (login is RouterResult.Failure) return FetchedRules(emptyList(), "", login.message)
        val first = readRules(client, settings)
        if (first.error?.contains("SessionTimeout") != true) return first
        if (client.login(settings, true) !is RouterResult.Success) return first
        return readRules(client, settings)
    }

    /**
     * Finds the rule on the router by instance id, else by name or MAC, and blocks or opens it. A
     * block of a rule the router does not hold yet (its creation failed earlier) creates it.
     */
    internal suspend fun applyRuleLocked(
        client: RouterClient,
        settings: RouterSettings,
        rule: ParentalRule,
        block: Boolean,
    ): RouterResult {
        val fetched = fetchRulesLocked(client, settings)
        if (fetched.error != null) return RouterResult.Failure(fetched.error)
        val onRouter = fetched.rules.find { rule.instanceId.isNotBlank() && it.instanceId == rule.instanceId }
            ?: fetched.rules.find { it.name.equals(rule.name, true) }
            ?: fetched.rules.find { rule.mac.isNotBlank() && it.mac.equals(rule.mac, true) }
        val done = if (block) "تم حظر ${rule.name}" else "تم فتح ${rule.name}"
        if (onRouter == null) {
            return if (block && rule.mac.isNotBlank()) write(client, settings, fetched.tag, createForm(rule.copy(enabled = true)), done)
            else RouterResult.Failure("القاعدة ${rule.name} مش موجودة على الروتر")
        }
        val form = mapOf("Action" to "edit", "_InstID" to onRouter.instanceId, "Enable" to if (block) "1" else "0")
        return write(client, settings, fetched.tag, form, done)
    }

    /** Adds the rule for its MAC with its days, times, action and enabled state. */
    internal suspend fun createRuleLocked(client: RouterClient, settings: RouterSettings, rule: ParentalRule): RouterResult {
        val fetched = fetchRulesLocked(client, settings)
        if (fetched.error != null) return RouterResult.Failure(fetched.error)
        return write(client, settings, fetched.tag, createForm(rule), "اتضافت قاعدة ${rule.name} على الروتر")
    }

    private suspend fun readRules(client: RouterClient, settings: RouterSettings): FetchedRules {
        return try {
            val b = client.base(settings)
            val page = client.get("$b/?_type=menuView&_tag=parentCtrl&Menu3Location=0&_=${System.currentTimeMillis()}").second
            if (page.contains("SessionTimeout")) return FetchedRules(emptyList(), "", SESSION_TIMEOUT)
            val tag = client.extractLuaTags(page).firstOrNull { it.contains("parent", true) } ?: settings.parentalScript.trim()
            if (tag.isEmpty()) {
                return FetchedRules(emptyList(), "", "مش لاقي سكربت الرقابة الأبوية على الروتر — اكتبه في الإعدادات")
            }
            val body = client.get("$b/?_type=menuData&_tag=$tag&_=${System.currentTimeMillis()}").second
            if (body.contains("SessionTimeout")) return FetchedRules(emptyList(), tag, SESSION_TIMEOUT)
            FetchedRules(client.parseInstances(body, RULES_OBJ).map(::toRule), tag, null)
        } catch (e: Exception) {
            FetchedRules(emptyList(), "", "فشل جلب قواعد الحظر: ${e.message ?: "خطأ غير معروف"}")
        }
    }

    /** Posts form to the rules script; one re-login and repeat when the session has timed out. */
    private suspend fun write(
        client: RouterClient,
        settings: RouterSettings,
        tag: String,
        form: Map<String, String>,
        done: String,
    ): RouterResult {
        var body = client.rawPost(form, settings, "?_type=menuData&_tag=$tag").second
        if (body.contains("SessionTimeout") && client.login(settings, true) is RouterResult.Success) {
            body = client.rawPost(form, settings, "?_type=menuData&_tag=$tag").second
        }
        return if (client.tagValue(body, "Result") == "OK") RouterResult.Success(done)
        else RouterResult.Failure("الروتر مأكدش التغيير: ${client.tagValue(body, "Error") ?: body.take(120)}", body)
    }

    private fun createForm(rule: ParentalRule): Map<String, String> = mapOf(
        "Action" to "add",
        "Name" to rule.name,
        "MACAddress" to rule.mac,
        "Enable" to if (rule.enabled) "1" else "0",
        "Everyday" to if (rule.daysEveryday) "1" else "0",
        "StartTime" to hhmm(rule.startMinutes),
        "EndTime" to hhmm(rule.endMinutes),
        "RuleAction" to rule.action,
    )

    private fun toRule(f: Map<String, String>): ParentalRule {
        val rule = ParentalRule(f["Name"].orEmpty(), f["MACAddress"].orEmpty(), f["Enable"] == "1", instanceId = f["_InstID"].orEmpty())
        return rule.copy(
            daysEveryday = f["Everyday"]?.let { it == "1" } ?: rule.daysEveryday,
            startMinutes = minutes(f["StartTime"]) ?: rule.startMinutes,
            endMinutes = minutes(f["EndTime"]) ?: rule.endMinutes,
            action = f["RuleAction"] ?: rule.action,
        )
    }

    private fun hhmm(minutes: Int): String = String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60)

    private fun minutes(hhmm: String?): Int? {
        val parts = hhmm?.split(":")?.mapNotNull { it.trim().toIntOrNull() } ?: return null
        return if (parts.size == 2) parts[0] * 60 + parts[1] else null
    }
}
