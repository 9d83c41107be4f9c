/*
 * Deletes the given MAC rule through FeatureSync, and returns one FeatureApply from at most two
 * attempts.
 */
package com.velbeza.app.data

internal suspend fun FeatureSync.deleteMacRule(
        client: RouterClient,
        settings: RouterSettings,
        rule: MacRule
): FeatureApply {
    // This result decides the path: a success or a failure not caused by a timeout is returned
    // directly.
    val first = FeatureSync.deleteMacRuleLocked(client, settings, rule)
    // A write that failed on a timeout is retried once after a forced re-login.
    return if (first.result is RouterResult.Failure && FeatureSync.lastWriteTimedOut) {
        client.login(settings, true)
        FeatureSync.deleteMacRuleLocked(client, settings, rule)
    } else {
        first
    }
}
