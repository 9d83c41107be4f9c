/*
 * Reboots the router, retrying once after a new login if the failed write timed out.
 */
package com.velbeza.app.data

internal suspend fun FeatureSync.rebootRouter(client: RouterClient, settings: RouterSettings): RouterResult {
    val result = FeatureSync.rebootLocked(client, settings)
    // After a failed, timed-out write, log in again and retry the reboot once.
    if (result is RouterResult.Failure && FeatureSync.lastWriteTimedOut) {
        // The login result is ignored; the retry's own result is returned.
        client.login(settings, true)
        return FeatureSync.rebootLocked(client, settings)
    }
    return result
}
