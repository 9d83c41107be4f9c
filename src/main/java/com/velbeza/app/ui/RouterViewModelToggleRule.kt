/*
 * Flips a parental rule's blocking state. It first marks the rule pending in both state and
 * storage, then asks the router, then records whether that call failed. An enabled rule that never
 * synced is deleted locally instead.
 */
package com.velbeza.app.ui

import com.velbeza.app.data.ParentalRule
import com.velbeza.app.data.ParentalSync
import com.velbeza.app.data.RouterResult
import com.velbeza.app.data.applyRule
import kotlinx.coroutines.flow.update

suspend fun toggleRuleAction(model: RouterViewModel, rule: ParentalRule) {
    val newEnabled = !rule.enabled
    // Takes the router path unless the rule is enabled, has a blank instanceId and is still
    // pending; only that combination reaches the else branch.
    if (!rule.enabled || rule.instanceId.isNotBlank() || !rule.pendingSync) {
        val pending = model._state.value.rules.map {
            if (it.name == rule.name) it.copy(enabled = newEnabled, pendingSync = true) else it
        }
        model._state.update { it.copy(rules = pending) }
        model.store.saveRules(pending)
        val settings = model.store.loadSettings()
        // applyRule receives the original rule plus the new flag, so it sees the pre-toggle
        // values.
        val result = ParentalSync.applyRule(model.client, settings, rule, newEnabled)
        // Re-reads state instead of reusing pending, so changes made while applyRule suspended
        // survive; pendingSync stays true only when the router call failed.
        val rules = model._state.value.rules.map {
            if (it.name == rule.name) it.copy(pendingSync = result is RouterResult.Failure) else it
        }
        model.store.saveRules(rules)
        model._state.update {
            it.copy(
                message = when (result) {
                    is RouterResult.Success -> "تم " + (if (newEnabled) "حظر" else "فتح") + " " + rule.name
                    is RouterResult.Failure -> result.message
                },
                rules = rules,
            )
        }
    } else {
        // An enabled rule that never reached the router is only removed locally.
        val rules = model._state.value.rules.filter { it.name != rule.name }
        model.store.saveRules(rules)
        val notice = "اتمسحت القاعدة المحلية ${rule.name} — مفيش حاجة على الروتر تتفتح، ودوس حظر من جديد لو عاوز تحظر"
        model._state.update { it.copy(message = notice, rules = rules) }
    }
}
