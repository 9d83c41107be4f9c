/*
 * WlanSync's one-pass workers. One script lists the access points (OBJ_WLANAP_ID) and takes their
 * settings; another holds each AP's key (OBJ_WLANPSK_ID, linked by ApInstID) and hands out its
 * KeyPassphrase to a request carrying the page token, which is the token the login gave. Each
 * write answers its result together with the APs read back afterwards.
 */
package com.velbeza.app.data

import java.net.URLEncoder

private const val AP_TAG = "wlan_basic_lua.lua"
private const val PSK_TAG = "wlan_psk_lua.lua"

/** The APs, and the key of the main one (the first enabled AP) when the router gives it. */
internal suspend fun WlanSync.fetchWlanInternal(client: RouterClient, settings: RouterSettings, storedPassword: String): WlanFetch {
    val (error, body) = FeatureSync.read(client, settings, AP_TAG)
    if (error != null) return WlanFetch(emptyList(), error)
    val aps = client.parseInstances(body, "OBJ_WLANAP_ID").map { f ->
        WlanAp(
            instId = f["_InstID"].orEmpty(),
            alias = f["Alias"].orEmpty(),
            essid = f["ESSID"].orEmpty(),
            enable = f["Enable"] == "1",
            hide = f["ESSIDHideEnable"] == "1",
            maxUserNum = f["MaxUserNum"]?.trim()?.toIntOrNull() ?: 0,
            band = f["Band"].orEmpty(),
            radioOn = f["RadioStatus"]?.let { it == "1" },
            security = f["BeaconType"].orEmpty(),
            beaconType = f["BeaconType"].orEmpty(),
            authMode11i = f["AuthMode11i"].orEmpty(),
            encryptType11i = f["EncryptType11i"].orEmpty(),
            wpaAuthMode = f["WPAAuthMode"].orEmpty(),
            wpaEncryptType = f["WPAEncryptType"].orEmpty(),
        )
    }
    val main = aps.firstOrNull { it.enable } ?: aps.firstOrNull() ?: return WlanFetch(aps)
    val psk = getPasswordLocked(client, settings, main.instId, RouterClient.sessToken.orEmpty())
    return WlanFetch(aps, currentPassword = psk.keyPassphrase)
}

internal suspend fun WlanSync.getPasswordLocked(client: RouterClient, settings: RouterSettings, apInstId: String, pageToken: String): WlanPskInfo {
    val (code, body) = pskGet(client, settings, pageToken)
    return pskInfo(client, code, body, apInstId)
}

private suspend fun pskGet(client: RouterClient, settings: RouterSettings, pageToken: String): Pair<Int, String> =
    client.rawGet(settings, "?_type=menuData&_tag=$PSK_TAG&_=${System.currentTimeMillis()}&_sessionTOKEN=${URLEncoder.encode(pageToken, "UTF-8")}")

private fun pskInfo(client: RouterClient, code: Int, body: String, apInstId: String): WlanPskInfo {
    val inst = client.parseInstances(body, "OBJ_WLANPSK_ID").firstOrNull { it["ApInstID"] == apInstId }
    return WlanPskInfo(
        httpCode = code,
        success = code == 200 && client.tagValue(body, "Error") == null,
        objectFound = inst != null,
        pskInstId = inst?.get("_InstID"),
        keyPassphrase = inst?.get("KeyPassphrase")?.takeIf { it.isNotEmpty() },
        fieldNames = inst?.keys?.toList().orEmpty(),
    )
}

internal suspend fun WlanSync.applyPasswordLocked(
    client: RouterClient,
    settings: RouterSettings,
    ap: WlanAp,
    newPassword: String,
    storedPassword: String,
): WlanApply {
    val (code, body) = pskGet(client, settings, RouterClient.sessToken.orEmpty())
    if (body.contains("SessionTimeout")) return WlanApply(RouterResult.Failure(FeatureSync.SESSION_TIMEOUT, body), null)
    val pskInstId = pskInfo(client, code, body, ap.instId).pskInstId
        ?: return WlanApply(RouterResult.Failure("مش لاقي باسورد شبكة ${ap.essid} على الروتر", body), null)
    val form = mapOf("Action" to "edit", "_InstID" to pskInstId, "KeyPassphrase" to newPassword)
    val result = FeatureSync.write(client, settings, PSK_TAG, form, "اتغير باسورد شبكة ${ap.essid}")
    return WlanApply(result, fetchWlanInternal(client, settings, storedPassword))
}

internal suspend fun WlanSync.applySsidLocked(
    client: RouterClient,
    settings: RouterSettings,
    ap: WlanAp,
    essid: String,
    hide: Boolean,
    maxUserNum: Int,
    enable: Boolean,
    storedPassword: String,
): WlanApply {
    val form = mapOf(
        "Action" to "edit",
        "_InstID" to ap.instId,
        "ESSID" to essid,
        "ESSIDHideEnable" to if (hide) "1" else "0",
        "MaxUserNum" to maxUserNum.toString(),
        "Enable" to if (enable) "1" else "0",
    )
    val result = FeatureSync.write(client, settings, AP_TAG, form, "اتغيرت إعدادات شبكة $essid")
    return WlanApply(result, fetchWlanInternal(client, settings, storedPassword))
}
