/*
 * Applies a MAC policy mode through FeatureSync with protectedMacs passed along, and returns one
 * FeatureApply from one or two attempts.
 */
package com.velbeza.app.data

internal suspend fun FeatureSync.applyMacPolicy(
        client: RouterClient,
        settings: RouterSettings,
        mode: String,
        protectedMacs: Set<String>
): FeatureApply {
    val first = FeatureSync.applyMacPolicyLocked(client, settings, mode, protectedMacs)
    // A write that failed on a timeout is retried once after a forced re-login.
    return if (first.result is RouterResult.Failure && FeatureSync.lastWriteTimedOut) {
        client.login(settings, true)
        FeatureSync.applyMacPolicyLocked(client, settings, mode, protectedMacs)
    } else {
        first
    }
}
