/*
 * Wraps WLAN reads and writes with a single retry after an expired session. Each call checks its
 * error text for SessionTimeout and, on a match, logs in again with true as second argument, then
 * repeats the worker call once. fetchWlan retries only if re-login succeeds; apply calls retry
 * regardless; getPassword never retries.
 */
package com.velbeza.app.data

object WlanSync {
    suspend fun fetchWlan(
        client: RouterClient,
        settings: RouterSettings,
        storedPassword: String
    ): WlanFetch {
        val login = client.login(settings)
        // A failed initial login returns an empty list with the login message as error.
        if (login is RouterResult.Failure) return WlanFetch(emptyList(), login.message)
        val result = fetchWlanInternal(client, settings, storedPassword)
        val raw = result.error.orEmpty()
        // A null error becomes empty, so only text containing SessionTimeout reaches the retry.
        if (!raw.contains("SessionTimeout")) return result
        // Сессия истекла — переавторизуемся и повторяем.
        val relogin = client.login(settings, true)
        return if (relogin is RouterResult.Success) fetchWlanInternal(client, settings, storedPassword) else result
    }

    suspend fun applyPassword(
        client: RouterClient,
        settings: RouterSettings,
        ap: WlanAp,
        newPassword: String,
        storedPassword: String
    ): WlanApply {
        val result = applyPasswordLocked(client, settings, ap, newPassword, storedPassword)
        // Non-Failure results return at once; raw and message are concatenated so the marker
        // matches in either.
        val raw = (result.result as? RouterResult.Failure)?.let { it.raw + it.message } ?: return result
        if (!raw.contains("SessionTimeout")) return result
        // Повтор выполняется после переавторизации независимо от её результата.
        client.login(settings, true)
        // A second timeout is returned as is; there is no further retry.
        return applyPasswordLocked(client, settings, ap, newPassword, storedPassword)
    }

    suspend fun applySsid(
        client: RouterClient,
        settings: RouterSettings,
        ap: WlanAp,
        essid: String,
        hide: Boolean,
        maxUserNum: Int,
        enable: Boolean,
        storedPassword: String
    ): WlanApply {
        val result = applySsidLocked(client, settings, ap, essid, hide, maxUserNum, enable, storedPassword)
        val raw = (result.result as? RouterResult.Failure)?.let { it.raw + it.message } ?: return result
        if (!raw.contains("SessionTimeout")) return result
        client.login(settings, true)
        return applySsidLocked(client, settings, ap, essid, hide, maxUserNum, enable, storedPassword)
    }

    suspend fun getPassword(
        client: RouterClient,
        settings: RouterSettings,
        apInstId: String,
        pageToken: String
    ): WlanPskInfo = getPasswordLocked(client, settings, apInstId, pageToken)

}
