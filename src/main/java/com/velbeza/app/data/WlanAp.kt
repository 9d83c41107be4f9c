/*
 * Holds one wireless access point's settings. radioOn may be null, and the security-detail fields
 * default to empty strings so callers can omit them.
 */
package com.velbeza.app.data

data class WlanAp(
    val instId: String,
    val alias: String,
    val essid: String,
    val enable: Boolean,
    val hide: Boolean,
    val maxUserNum: Int,
    val band: String,
    val radioOn: Boolean?,
    val security: String,
    val beaconType: String = "",
    val authMode11i: String = "",
    val encryptType11i: String = "",
    val wpaAuthMode: String = "",
    val wpaEncryptType: String = "",
)
