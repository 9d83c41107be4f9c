package com.velbeza.app.ui

import kotlin.math.max
import kotlin.math.min
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Measures upload speed by posting 10,000,000 zero-filled bytes to Cloudflare's upload endpoint.
 * It reports a running rate through onLive while the body is written and returns the average in
 * megabits per second.
 */
suspend fun measureUpload(onLive: (Double) -> Unit): Double {
    val contentLen = 10_000_000L
    var written = 0L
    // Timing starts before the request is sent, so connection setup and the wait for the response
    // count toward the final rate.
    val t0 = System.nanoTime()
    val body = object : RequestBody() {
        override fun contentType(): MediaType = "application/octet-stream".toMediaType()
        override fun contentLength(): Long = contentLen
        override fun writeTo(sink: BufferedSink) {
            val buf = ByteArray(65536)
            var last = System.nanoTime()
            while (written < contentLen) {
                // Trims the last chunk: after 152 full 65,536-byte writes, 38,528 bytes remain.
                val n = min(buf.size.toLong(), contentLen - written).toInt()
                sink.write(buf, 0, n)
                written += n
                val now = System.nanoTime()
                val el = (now - t0) / 1e9
                if (now - last > 250_000_000L && el > 0.3) {
                    // Uses the download's 250 ms / 0.3 s limit, but onLive runs on the thread
                    // writing the body, with no switch to Main.
                    onLive(((written * 8.0 / el) / 1e6))
                    last = now
                }
            }
        }
    }
    val req = Request.Builder().url("https://speed.cloudflare.com/__up").post(body).build()
    ToolsScreens.speedClient.newCall(req).execute().use {
        if (!it.isSuccessful) error("السيرفر رد بـ ${it.code}")
        it.body?.bytes()
    }
    val sec = max((System.nanoTime() - t0) / 1e9, 0.001)
    return ((written * 8.0) / sec) / 1e6
}
