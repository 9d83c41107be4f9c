/*
 * Deletes the given DHCP binding through FeatureSync and returns a single FeatureApply, retrying
 * at most once.
 */
package com.velbeza.app.data

internal suspend fun FeatureSync.deleteDhcpBinding(
        client: RouterClient,
        settings: RouterSettings,
        binding: DhcpBinding
): FeatureApply {
    val first = FeatureSync.deleteDhcpBindingLocked(client, settings, binding)
    // A write that failed on a timeout is retried once after a forced re-login.
    return if (first.result is RouterResult.Failure && FeatureSync.lastWriteTimedOut) {
        // Passing true forces a fresh login before the binding is deleted again.
        client.login(settings, true)
        FeatureSync.deleteDhcpBindingLocked(client, settings, binding)
    } else {
        first
    }
}
