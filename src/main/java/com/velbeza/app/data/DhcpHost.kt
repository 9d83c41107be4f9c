package com.velbeza.app.data

/** A client known to the router's DHCP server. */
data class DhcpHost(
    val name: String,
    val ip: String,
    val mac: String,
    val port: String,
    val expiry: String,
    /** True when a fixed binding exists for this host's MAC. */
    val reserved: Boolean = false,
)
