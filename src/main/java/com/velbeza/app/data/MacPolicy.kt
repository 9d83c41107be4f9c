/*
 * The MAC filter policy of one wireless network: its instance id, the network's alias and the raw
 * policy string the router reports.
 */
package com.velbeza.app.data

data class MacPolicy(
    val instId: String,
    val alias: String,
    val policy: String,
)
