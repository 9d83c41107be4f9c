/*
 * Talks to the router over HTTP(S) with OkHttp. The session lives in the companion, so every
 * RouterClient (one per view model, one per worker run) shares one login: the session cookie jar,
 * the anonymous one, the loggedIn flag and the session token that writes carry. Replies are small
 * XML documents: an object-id element holds Instance elements whose child elements are the fields,
 * a write answers <Result>OK</Result>, and a reply naming SessionTimeout means the session is gone.
 */
package com.velbeza.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

class RouterClient {
    companion object {
        /** Session cookies, one per name (RouterClientCookieJar). */
        val cookieStore = mutableListOf<Cookie>()
        /** Cookies of anonymous requests, kept apart from the session (RouterClientAnonymousCookieJar). */
        val anonymousCookies = mutableListOf<Cookie>()
        @Volatile var loggedIn = false
        /** Set when the router answered an anonymous request, taking it as a session of its own. */
        @Volatile var anonymousLoginAccepted = false
        /** Sent as the Referer of every request once getDevices has set it. */
        @Volatile var refererBase: String? = null
        /** The token the login returned; rawPost adds it to every write. */
        @Volatile var sessToken: String? = null

        /** Drops the local session (flag, token, cookies), so the next call logs in anew. */
        fun endSession() {
            loggedIn = false
            sessToken = null
            synchronized(cookieStore) { cookieStore.clear() }
        }

        /** Serializes logins and device fetches, so one session is never replaced halfway. */
        private val sessionLock = Mutex()
        private val http = OkHttpClient.Builder()
            .cookieJar(RouterClientCookieJar())
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
        private val anonymousHttp = http.newBuilder().cookieJar(RouterClientAnonymousCookieJar()).build()
    }

    /** Example: host "192.168.1.1:8080" without https gives "http://192.168.1.1:8080". */
    fun base(settings: RouterSettings): String =
        (if (settings.useHttps) "https://" else "http://") + settings.host.trim().trimEnd('/')

    suspend fun get(url: String): Pair<Int, String> = call(http, Request.Builder().url(url))

    suspend fun postForm(url: String, form: Map<String, String>): Pair<Int, String> {
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        return call(http, Request.Builder().url(url).post(body))
    }

    private suspend fun call(client: OkHttpClient, request: Request.Builder): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            refererBase?.let { request.header("Referer", "$it/") }
            client.newCall(request.build()).execute().use { it.code to it.body?.string().orEmpty() }
        }

    suspend fun login(settings: RouterSettings, force: Boolean = false): RouterResult = loginLocked(settings, force)

    /** Takes the session lock; a live session is kept unless force asks for a new one. */
    suspend fun loginLocked(settings: RouterSettings, force: Boolean): RouterResult = sessionLock.withLock {
        if (loggedIn && !force) RouterResult.Success("متصل بالراوتر") else loginUnlocked(settings)
    }

    /** Always logs in anew, without taking the lock (getDevices already holds it). */
    suspend fun loginUnlocked(settings: RouterSettings): RouterResult {
        endSession()
        return try {
            val (status, body) = postForm(
                "${base(settings)}/?_type=loginData&_tag=login_entry",
                mapOf("Username" to settings.username, "Password" to settings.password),
            )
            val token = tagValue(body, "Token")
            when {
                token != null -> {
                    sessToken = token
                    loggedIn = true
                    RouterResult.Success("تم تسجيل الدخول للراوتر")
                }
                body.contains("BadCredentials") ->
                    RouterResult.Failure("اسم المستخدم أو الباسورد غلط — راجعهم في الإعدادات", body)
                else -> RouterResult.Failure("الروتر رفض تسجيل الدخول (HTTP $status)", body)
            }
        } catch (e: Exception) {
            RouterResult.Failure("مش قادر أوصل للراوتر على ${settings.host}: ${e.message ?: "خطأ غير معروف"}")
        }
    }

    fun isLoggedIn(): Boolean = loggedIn

    /** Ends the session on the router; the local session is dropped whatever the router answers. */
    suspend fun logout(settings: RouterSettings): RouterResult = sessionLock.withLock {
        val result = try {
            val form = sessToken?.let { mapOf("_sessionTOKEN" to it) } ?: emptyMap()
            val body = postForm("${base(settings)}/?_type=loginData&_tag=logout_entry", form).second
            if (tagValue(body, "Result") == "OK") RouterResult.Success("تم تسجيل الخروج من الراوتر")
            else RouterResult.Failure("الروتر مأكدش تسجيل الخروج", body)
        } catch (e: Exception) {
            RouterResult.Failure("فشل تسجيل الخروج: ${e.message ?: "خطأ غير معروف"}")
        }
        endSession()
        result
    }

    suspend fun getDevices(settings: RouterSettings): DeviceFetch = sessionLock.withLock { getDevicesFetch(settings) }

    /**
     * Asks for the WLAN device list without the session, through the anonymous cookie jar. Null
     * when the router wants a login (or gives no device), so the caller logs in and scrapes.
     */
    suspend fun fetchAnonymousDevices(b: String, settings: RouterSettings): DeviceFetch? {
        val html = try {
            call(anonymousHttp, Request.Builder().url("$b/?_type=menuData&_tag=accessdev_ssiddev_lua.lua&_=${System.currentTimeMillis()}")).second
        } catch (e: Exception) {
            return null
        }
        if (html.isBlank() || html.contains("SessionTimeout")) return null
        anonymousLoginAccepted = true
        val devices = parseAccessDevices(html, "OBJ_ACCESSDEV_ID", "WLAN")
        return if (devices.isEmpty()) null else DeviceFetch(devices.sortedWith(RouterClientFetchAnonymousDevicesComparator()))
    }

    /** Script tags a menu page names, such as accessdev_landevs_lua.lua. */
    fun extractLuaTags(html: String): List<String> =
        Regex("""[A-Za-z0-9_]+_lua\.lua""").findAll(html).map { it.value }.distinct().toList()

    /** Quoted paths on the router that lead to a script, such as "/?_type=menuData&_tag=x_lua.lua". */
    fun extractLuaUrls(html: String): List<String> =
        Regex("""["'](/[^"'\s]*\.lua[^"'\s]*)["']""").findAll(html)
            .map { it.groupValues[1].replace("&amp;", "&") }.distinct().toList()

    fun extractPageToken(html: String): String? =
        Regex("""_sessionTOKEN\s*=\s*["']([^"']+)["']""").find(html)?.groupValues?.get(1)

    /** GETs a path under b with the page token; any failure gives an empty body. */
    suspend fun fetchDeviceUrl(b: String, path: String, pageToken: String?): String = try {
        val url = "$b/${path.trimStart('/')}"
        val token = pageToken?.let { "&_sessionTOKEN=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        get(url + (if ('?' in url) "&" else "?") + "_=${System.currentTimeMillis()}" + token).second
    } catch (e: Exception) {
        ""
    }

    suspend fun fetchDeviceScript(b: String, tag: String, pageToken: String?): String =
        fetchDeviceUrl(b, "?_type=menuData&_tag=$tag", pageToken)

    /** Devices of one object id in a reply, labelled networkType; instances without a MAC are skipped. */
    fun parseAccessDevices(html: String, objId: String, networkType: String): List<RouterDevice> =
        parseInstances(html, objId).mapNotNull { f ->
            val mac = f["MACAddress"].orEmpty().trim()
            if (mac.isEmpty()) null else RouterDevice(f["HostName"].orEmpty(), mac, f["IPAddress"].orEmpty(), networkType)
        }

    /** Each Instance of the object objId as a map of its fields (with _InstID), in reply order. */
    internal fun parseInstances(body: String, objId: String): List<Map<String, String>> {
        val obj = Regex("<$objId>(.*?)</$objId>", RegexOption.DOT_MATCHES_ALL).find(body)?.groupValues?.get(1)
            ?: return emptyList()
        return Regex("<Instance>(.*?)</Instance>", RegexOption.DOT_MATCHES_ALL).findAll(obj).map { inst ->
            Regex("""<(\w+)>(.*?)</\1>""", RegexOption.DOT_MATCHES_ALL).findAll(inst.groupValues[1])
                .associate { it.groupValues[1] to unescape(it.groupValues[2]) }
        }.toList()
    }

    /** The text of the first <tag> element in a reply, or null. */
    internal fun tagValue(body: String, tag: String): String? =
        Regex("<$tag>(.*?)</$tag>", RegexOption.DOT_MATCHES_ALL).find(body)?.groupValues?.get(1)?.let(::unescape)

    private fun unescape(s: String): String =
        s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
}
