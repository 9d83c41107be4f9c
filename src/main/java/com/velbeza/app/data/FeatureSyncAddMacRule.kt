/*
 * Adds a named MAC rule through FeatureSync, passes protectedMacs along unchanged, and returns one
 * FeatureApply from at most two attempts.
 */
package com.velbeza.app.data

internal suspend fun FeatureSync.addMacRule(
        client: RouterClient,
        settings: RouterSettings,
        name: String,
        macRaw: String,
        protectedMacs: Set<String>
): FeatureApply {
    val first = FeatureSync.addMacRuleLocked(client, settings, name, macRaw, protectedMacs)
    // A write that failed on a timeout is retried once after a forced re-login.
    return if (first.result is RouterResult.Failure && FeatureSync.lastWriteTimedOut) {
        client.login(settings, true)
        FeatureSync.addMacRuleLocked(client, settings, name, macRaw, protectedMacs)
    } else {
        // This is kept when the first attempt succeeded, or failed without
        // FeatureSync.lastWriteTimedOut set.
        first
    }
}
