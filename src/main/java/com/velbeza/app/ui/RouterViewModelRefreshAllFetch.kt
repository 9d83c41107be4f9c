/*
 * Logs in to the router, then fetches devices and parental rules one after another, returning both
 * results as a pair.
 */
package com.velbeza.app.ui

import com.velbeza.app.data.DeviceFetch
import com.velbeza.app.data.ParentalSync
import com.velbeza.app.data.RouterResult
import com.velbeza.app.data.RouterSettings
import com.velbeza.app.data.fetchRules

internal suspend fun refreshAllFetch(model: RouterViewModel, settings: RouterSettings): Pair<DeviceFetch, ParentalSync.FetchedRules> {
    val login = model.client.login(settings)
    // On login failure neither fetch runs: the device result carries the login error, and the
    // rules result is empty.
    if (login is RouterResult.Failure) {
        return DeviceFetch(emptyList(), login.message) to
            ParentalSync.FetchedRules(emptyList(), "", null)
    }
    val deviceFetch = model.client.getDevices(settings)
    val fetchedRules = ParentalSync.fetchRules(model.client, settings)
    return deviceFetch to fetchedRules
}
