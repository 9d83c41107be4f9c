/*
 * Applies the two DNS server strings through FeatureSync, and returns the first attempt's
 * FeatureApply or, after a failure on a timeout, a second attempt's.
 */
package com.velbeza.app.data

internal suspend fun FeatureSync.applyDns(
        client: RouterClient,
        settings: RouterSettings,
        server1: String,
        server2: String
): FeatureApply {
    val first = FeatureSync.applyDnsLocked(client, settings, server1, server2)
    // A write that failed on a timeout is retried once after a forced re-login.
    return if (first.result is RouterResult.Failure && FeatureSync.lastWriteTimedOut) {
        client.login(settings, true)
        // Its outcome is final, even if it fails.
        FeatureSync.applyDnsLocked(client, settings, server1, server2)
    } else {
        first
    }
}
