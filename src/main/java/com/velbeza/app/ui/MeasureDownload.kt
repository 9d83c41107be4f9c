/*
 * Measures download speed by streaming up to 25,000,000 bytes from Cloudflare's speed endpoint,
 * reporting a running rate through onLive on Main and returning the average in megabits per
 * second.
 */
package com.velbeza.app.ui

import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun measureDownload(onLive: (Double) -> Unit): Double {
    val req = Request.Builder().url("https://speed.cloudflare.com/__down?bytes=25000000").build()
    ToolsScreens.speedClient.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) error("السيرفر رد بـ ${resp.code}")
        val body = resp.body ?: error("مفيش رد")
        val stream = body.byteStream()
        val buf = ByteArray(65536)
        var total = 0L
        val t0 = System.nanoTime()
        var lastUi = t0
        while (true) {
            val n = stream.read(buf)
            if (n <= 0) break
            total += n
            val now = System.nanoTime()
            val el = (now - t0) / 1e9
            // Live updates are limited to one per 250 ms and skipped for the first 0.3 s. For
            // example, 5,000,000 bytes after 2 s gives 40,000,000 bits / 2 / 1e6 = 20 Mbps.
            if (now - lastUi > 250_000_000L && el > 0.3) {
                val mbps = (total * 8.0 / el) / 1e6
                withContext(Dispatchers.Main) { onLive(mbps) }
                lastUi = now
            }
            // Stops after 12 seconds even if bytes remain, so slow links still finish.
            if (el > 12.0) break
        }
        // A 1 ms floor keeps the division finite.
        val sec = max(( System.nanoTime() - t0) / 1e9, 0.001)
        return ((total * 8.0) / sec) / 1e6
    }
}
