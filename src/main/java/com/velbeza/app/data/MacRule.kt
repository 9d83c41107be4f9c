/*
 * One entry of the router's MAC filter list: its instance id (what deleting needs), the name given
 * to it, the MAC, and the host name the router matches to that MAC.
 */
package com.velbeza.app.data

data class MacRule(
    val instId: String,
    val name: String,
    val mac: String,
    val match: String = "",
)
