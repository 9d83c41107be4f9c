/*
 * Logs in, then fetches DHCP data; a session-timeout error triggers one more login and one retry.
 */
package com.velbeza.app.data

internal suspend fun FeatureSync.fetchDhcp(client: RouterClient, settings: RouterSettings): DhcpFetch {
    val initial = client.login(settings)
    if (initial is RouterResult.Failure) return DhcpFetch(error = initial.message)
    val fetch = FeatureSync.fetchDhcpInternal(client, settings)
    // A null error or any other message returns the first fetch unchanged.
    if (fetch.error?.contains("SessionTimeout") != true) return fetch
    // Session expired: log in again and retry once.
    if (client.login(settings, true) !is RouterResult.Success) return fetch
    return FeatureSync.fetchDhcpInternal(client, settings)
}
