/*
 * Collects the router's connected devices. It first tries an anonymous fetch, then logs in and
 * scrapes menu pages for Lua script URLs and tags, whose responses are parsed into devices.
 * Devices from every source are merged by MAC, with the first one seen kept, and then sorted by
 * name. The shared RouterClient flags loggedIn, anonymousLoginAccepted and refererBase carry state
 * between this function and the login and request helpers. A SessionTimeout reply triggers one
 * re-login and a full second pass; otherwise an empty list returns with a message.
 */
package com.velbeza.app.data

internal suspend fun RouterClient.getDevicesFetch(settings: RouterSettings): DeviceFetch {
        try {
            val b = base(settings)
            // Reset before the anonymous fetch so the flag reflects only this attempt; if the
            // fetch sets it, loggedIn is cleared and the code below logs in again.
            RouterClient.anonymousLoginAccepted = false
            val direct = fetchAnonymousDevices(b, settings)
            if (RouterClient.anonymousLoginAccepted) {
                RouterClient.loggedIn = false
            }
            // A non-null anonymous result is returned as is, skipping login and scraping.
            if (direct != null) return direct

            if (!RouterClient.loggedIn) {
                val result = loginUnlocked(settings)
                if (result is RouterResult.Failure) return DeviceFetch(emptyList(), result.message)
            }

            RouterClient.refererBase = b

            var reloginTried = false
            // Runs at most twice: a second pass happens only after the single re-login triggered
            // by SessionTimeout.
            while (true) {
                val merged = linkedMapOf<String, RouterDevice>()
                var sessionTimedOut = false

                var pageContent = ""
                var parentContent = ""
                var luaTags = emptyList<String>()
                var luaUrls = emptyList<String>()

                // Pages are tried in order until one loads without SessionTimeout and its tags and
                // URLs extract without error; if none does, the tag lists come only from
                // parentCtrl.
                for (page in listOf("localNetStatus", "status", "home", "wlanStatus", "lanStatus")) {
                    val html = try {
                        get("$b/?_type=menuView&_tag=$page&_=${System.currentTimeMillis()}").second
                    } catch (e: Exception) {
                        continue
                    }
                    if (html.contains("SessionTimeout")) continue
                    pageContent = html
                    try {
                        luaTags = extractLuaTags(html)
                        luaUrls = extractLuaUrls(html)
                    } catch (e: Exception) {
                        continue
                    }
                    break
                }

                try {
                    parentContent = get("$b/?_type=menuView&_tag=parentCtrl&Menu3Location=0&_=${System.currentTimeMillis()}").second
                    // distinct keeps each tag or URL once when both pages list it.
                    luaTags = (luaTags + extractLuaTags(parentContent)).distinct()
                    luaUrls = (luaUrls + extractLuaUrls(parentContent)).distinct()
                } catch (e: Exception) { /* ignore */ }

                // Taken from the chosen menu page, else from the parentCtrl page; it may be null.
                val pageToken = extractPageToken(pageContent) ?: extractPageToken(parentContent)

                for (path in luaUrls) {
                    val html = fetchDeviceUrl(b, path, pageToken)
                    // Flags the session as rejected so the end of the pass can re-login, and skips
                    // this URL.
                    if (html.contains("SessionTimeout")) {
                        sessionTimedOut = true
                        continue
                    }
                    // Every URL is visited and parsed for both access-device object IDs, all
                    // labelled WLAN.
                    if (html.isBlank() || html.contains("SessionTimeout")) continue
                    val devices = mutableListOf<RouterDevice>()
                    devices += parseAccessDevices(html, "OBJ_ACCESSDEV_ID", "WLAN")
                    devices += parseAccessDevices(html, "OBJ_WLAN_AD_ID", "WLAN")
                    // putIfAbsent keeps the first device seen per MAC, so later sources never
                    // overwrite earlier ones.
                    for (d in devices) merged.putIfAbsent(d.mac, d)
                }

                // The fixed WLAN script is tried first, then the page tags; the loop stops at the
                // first script that yields devices.
                val tags = (listOf("accessdev_ssiddev_lua.lua") + luaTags).distinct()
                for (tag in tags) {
                    val html = fetchDeviceScript(b, tag, pageToken)
                    if (html.contains("SessionTimeout")) {
                        sessionTimedOut = true
                        continue
                    }
                    val devices = parseAccessDevices(html, "OBJ_ACCESSDEV_ID", "WLAN")
                    if (devices.isEmpty()) continue
                    for (d in devices) merged.putIfAbsent(d.mac, d)
                    break
                }

                // Same search for LAN devices, starting with the fixed LAN script.
                for (tag in (listOf("accessdev_landevs_lua.lua") + luaTags).distinct()) {
                    val html = fetchDeviceScript(b, tag, pageToken)
                    if (html.contains("SessionTimeout")) {
                        sessionTimedOut = true
                        continue
                    }
                    val devices = parseAccessDevices(html, "OBJ_ACCESSDEV_ID", "LAN")
                    if (devices.isEmpty()) continue
                    for (d in devices) merged.putIfAbsent(d.mac, d)
                    break
                }

                // Last fallback, used only when no other source produced a device.
                if (merged.isEmpty()) {
                    val html = fetchDeviceScript(b, "wlan_client_stat_lua.lua", pageToken)
                    if (html.contains("SessionTimeout")) sessionTimedOut = true
                    for (d in parseAccessDevices(html, "OBJ_WLAN_AD_ID", "WLAN")) merged.putIfAbsent(d.mac, d)
                }

                if (merged.isNotEmpty()) {
                    return DeviceFetch(merged.values.sortedWith(RouterClientGetDevicesComparator()))
                }

                // Example: the first pass finds nothing and sees SessionTimeout, so reloginTried
                // becomes true, login runs and a second pass starts; if that pass is also empty,
                // the SessionTimeout message is returned.
                if (sessionTimedOut && !reloginTried) {
                    reloginTried = true
                    val result = loginUnlocked(settings)
                    if (result is RouterResult.Failure) return DeviceFetch(emptyList(), result.message)
                    continue
                }

                // One message asks the user to close the router page open in a browser and retry;
                // the other says the router answered with no devices and suggests refreshing.
                return if (sessionTimedOut) {
                    DeviceFetch(
                        emptyList(),
                        "الروتر رفض الجلسة (SessionTimeout) — لو صفحة الروتر مفتوحة في المتصفح، اقفلها وحاول تاني من التطبيق",
                    )
                } else {
                    DeviceFetch(
                        emptyList(),
                        "الروتر رد بس من غير أجهزة — ممكن مفيش جهاز متصل دلوقتي، دوس تحديث وحاول تاني",
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception, including one from login or parsing, becomes an empty list with the
            // exception text or a generic fallback.
            return DeviceFetch(emptyList(), "فشل جلب الأجهزة: ${e.message ?: "خطأ غير معروف"}")
        }
    }
