/*
 * Fetches MAC data after a login, with one retry when the fetch reports a session timeout.
 */
package com.velbeza.app.data

internal suspend fun FeatureSync.fetchMac(client: RouterClient, settings: RouterSettings): MacFetch {
    val initial = client.login(settings)
    // If the first login fails, fetching is skipped and the login's message becomes the error.
    if (initial is RouterResult.Failure) return MacFetch(error = initial.message)
    val fetch = FeatureSync.fetchMacInternal(client, settings)
    if (fetch.error?.contains("SessionTimeout") != true) return fetch
    // Session expired: log in again and retry once.
    if (client.login(settings, true) !is RouterResult.Success) return fetch
    return FeatureSync.fetchMacInternal(client, settings)
}
