package com.velbeza.app.data

/** Result of applying a change, with optional MAC, DNS and DHCP read-backs. */
data class FeatureApply(
    val result: RouterResult,
    val mac: MacFetch? = null,
    val dns: DnsFetch? = null,
    val dhcp: DhcpFetch? = null
)
