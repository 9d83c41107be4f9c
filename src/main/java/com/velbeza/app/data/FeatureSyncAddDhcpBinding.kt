/*
 * Adds a DHCP binding of name, MAC and IP through FeatureSync, and returns one FeatureApply from
 * at most two attempts.
 */
package com.velbeza.app.data

internal suspend fun FeatureSync.addDhcpBinding(
        client: RouterClient,
        settings: RouterSettings,
        name: String,
        macRaw: String,
        ip: String
): FeatureApply {
    val first = FeatureSync.addDhcpBindingLocked(client, settings, name, macRaw, ip)
    // A write that failed on a timeout is retried once after a forced re-login.
    return if (first.result is RouterResult.Failure && FeatureSync.lastWriteTimedOut) {
        client.login(settings, true)
        // This second result is returned whether it succeeds or fails, with no third try.
        FeatureSync.addDhcpBindingLocked(client, settings, name, macRaw, ip)
    } else {
        first
    }
}
