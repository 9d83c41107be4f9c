/*
 * Logs in and fetches DNS data, retrying once after a new login on a session-timeout error.
 */
package com.velbeza.app.data

internal suspend fun FeatureSync.fetchDns(client: RouterClient, settings: RouterSettings): DnsFetch {
    val initial = client.login(settings)
    if (initial is RouterResult.Failure) return DnsFetch(error = initial.message)
    val fetch = FeatureSync.fetchDnsInternal(client, settings)
    if (fetch.error?.contains("SessionTimeout") != true) return fetch
    // Session expired: log in again and retry once.
    if (client.login(settings, true) !is RouterResult.Success) return fetch
    return FeatureSync.fetchDnsInternal(client, settings)
}
