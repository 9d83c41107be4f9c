/*
 * Fetches the remote version manifest on the IO dispatcher and turns it into an UpdateCheckResult.
 * check opens a GET connection with 5-second timeouts and hands a 2xx body to parse. parse
 * compares versionCode with the installed code, 60, and builds an UpdateInfo only for a newer
 * version with an https apkUrl. Network errors, bad status codes and malformed JSON all become
 * Failed, so callers never see an exception.
 */
package com.velbeza.app.data

import com.velbeza.app.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 查询更新的版本清单。
 *
 * version.json 期望字段：
 * ```json
 * {
 *   "versionCode": 61,
 *   "versionName": "0.2.4",
 *   "apkUrl": "https://example.com/velbeza.apk",
 *   "notes": "修复若干问题"
 * }
 * ```
 * versionCode 为整数，用于应用内比较；apkUrl 必须是 https 绝对地址；notes 可选。
 */
object UpdateCheck {

    /** 走普通 HttpURLConnection 请求版本文件。 */
    suspend fun check(): UpdateCheckResult = withContext(Dispatchers.IO) {
        try {
            val connection = (URL(UPDATE_VERSION_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000
                readTimeout = 5000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                // 避免中间缓存提供旧版本信息
                setRequestProperty("Cache-Control", "no-cache")
            }
            try {
                val code = connection.responseCode
                // A non-2xx status returns Failed without reading the body, and the finally block
                // still disconnects.
                if (code !in 200..299) return@withContext UpdateCheckResult.Failed
                val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                parse(body)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            UpdateCheckResult.Failed
        }
    }

    /** 解析 version.json。抛错（字段不全、非法 json、缺少 https apkUrl）都归为 Failed。 */
    internal fun parse(body: String): UpdateCheckResult {
        return try {
            val json = JSONObject(body)
            val remoteCode = json.optInt("versionCode", -1)
            // optInt falls back to -1 when versionCode is missing, so a missing, zero or negative
            // code reports Failed rather than UpToDate.
            if (remoteCode <= 0) return UpdateCheckResult.Failed
            // 60 为当前安装版本的 versionCode
            if (remoteCode <= BuildConfig.VERSION_CODE) return UpdateCheckResult.UpToDate
            val apkUrl = json.optString("apkUrl", "").trim()
            // The URL is checked only after the version comparison. For example, a manifest with
            // versionCode 60 and a bad apkUrl still yields UpToDate, while 61 with an http link
            // yields Failed.
            if (!apkUrl.startsWith("https://")) return UpdateCheckResult.Failed
            UpdateCheckResult.Available(
                UpdateInfo(
                    versionCode = remoteCode,
                    versionName = json.optString("versionName", "").trim(),
                    apkUrl = apkUrl,
                    notes = json.optString("notes", "").trim(),
                )
            )
        } catch (e: Exception) {
            UpdateCheckResult.Failed
        }
    }
}
