/*
 * Holds two DNS server strings, a source string and a map of named string fields.
 */
package com.velbeza.app.data

data class DnsInfo(
    val server1: String,
    val server2: String,
    val source: String,
    val fields: Map<String, String>
)
