/*
 * Carries the outcome of a DNS read: a DnsInfo, an error message, or neither, since both default
 * to null.
 */
package com.velbeza.app.data

data class DnsFetch(
    val info: DnsInfo? = null,
    val error: String? = null
)
