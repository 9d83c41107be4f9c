/*
 * Starts one DNS latency measurement per configured server and collects the results once every
 * measurement has finished.
 */
package com.velbeza.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlin.comparisons.compareBy
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsLast

/**
 * Tests all DNS servers in parallel and returns sorted by latency, unmeasured ones last. measure
 * times one server by its ip (measureDns unless a test gives another).
 */
suspend fun testDnsServers(
    measure: (String) -> Long? = { ToolsScreens.measureDns(it) },
): List<ToolsScreens.DnsResult> = coroutineScope {
    // If the ms values are 30, null and 12, the result is ordered 12, 30, null; one failing
    // measurement cancels the rest through coroutineScope.
    ToolsScreens.dnsServers.map { server ->
        async(Dispatchers.IO) {
            ToolsScreens.DnsResult(server, measure(server.ip))
        }
    }.awaitAll().sortedWith(compareBy(nullsLast(naturalOrder())) { it.ms })
}
