// Stand-in for the phone's network-stats service (netstats), which the Robolectric host does not publish: it keeps usage records and sums them for NetworkStatsManager.querySummaryForDevice.
package com.velbeza.stub

import android.net.INetworkStatsService
import android.net.INetworkStatsSession
import android.net.NetworkStats
import android.net.NetworkTemplate
import android.os.Binder
import android.os.IInterface
import java.lang.reflect.Proxy

/** Bytes one network type (Wi-Fi, else mobile) received and sent at one time. */
class UsageRecord(val wifi: Boolean, val time: Long, val rxBytes: Long, val txBytes: Long)

/**
 * Only openSessionForUsageStats and the session's getDeviceSummaryForNetwork do work; every other
 * member of the two interfaces answers null.
 */
class NetworkStatsStub {
    val records = mutableListOf<UsageRecord>()

    private val session = proxy(INetworkStatsSession::class.java) { name, args ->
        if (name == "getDeviceSummaryForNetwork") summary(args[0] as NetworkTemplate, args[1] as Long, args[2] as Long) else null
    }
    val service = proxy(INetworkStatsService::class.java) { name, _ -> if (name == "openSessionForUsageStats") session else null }

    /** The records of the template's network type with start <= time < end, summed into one entry. */
    private fun summary(template: NetworkTemplate, start: Long, end: Long): NetworkStats {
        val wifi = template.matchRule == NetworkTemplate.MATCH_WIFI
        val hits = synchronized(records) { records.filter { it.wifi == wifi && it.time >= start && it.time < end } }
        return NetworkStats(System.currentTimeMillis(), 1)
            .insertEntry(NetworkStats.IFACE_ALL, hits.sumOf { it.rxBytes }, 0, hits.sumOf { it.txBytes }, 0)
    }

    private fun <T : IInterface> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T {
        val binder = Binder()
        val impl = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args ->
            if (m.name == "asBinder") binder else answer(m.name, args ?: emptyArray())
        })
        binder.attachInterface(impl, type.name)
        return impl
    }
}
