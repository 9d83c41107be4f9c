/*
 * Bundles HTTP code, two flags, nullable id and passphrase, field names.
 */
package com.velbeza.app.data

data class WlanPskInfo(
    val httpCode: Int,
    val success: Boolean,
    val objectFound: Boolean,
    val pskInstId: String?,
    val keyPassphrase: String?,
    val fieldNames: List<String>
)
