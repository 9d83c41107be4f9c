/*
 * Estimates latency as the fastest of three sequential zero-byte requests, in whole milliseconds,
 * so one slow round trip does not skew the result.
 */
package com.velbeza.app.ui

import okhttp3.Request

suspend fun measureHttpPing(): Long {
    var best = Long.MAX_VALUE
    repeat(3) {
        val t0 = System.nanoTime()
        val req = Request.Builder().url("https://speed.cloudflare.com/__down?bytes=0").build()
        ToolsScreens.speedClient.newCall(req).execute().use { it.body?.bytes() }
        val ms = (System.nanoTime() - t0) / 1_000_000
        if (ms < best) best = ms
    }
    return best
}
