/*
 * One device connected to the router; networkType is "WLAN" or "LAN", as parseAccessDevices labels
 * it.
 */
package com.velbeza.app.data

data class RouterDevice(
    val name: String,
    val mac: String,
    val ip: String = "",
    val networkType: String = "WLAN",
)
