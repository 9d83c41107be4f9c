package com.velbeza.app.data

/**
 * One snapshot of the LAN (DHCP) settings: the active clients, the static
 * bindings and the basic config.
 */
data class DhcpFetch(
    val hosts: List<DhcpHost> = emptyList(),
    val bindings: List<DhcpBinding> = emptyList(),
    /** Basic DHCP/IPv4 config as field-key → value. */
    val basic: Map<String, String> = emptyMap(),
    val error: String? = null,
)
