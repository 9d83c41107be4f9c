package com.velbeza.app.data

/** A DHCP static binding: a reservation that pins a MAC to a fixed IP. */
data class DhcpBinding(
    val instId: String,   // instance id of the binding on the router
    val name: String,
    val mac: String,
    val ip: String,
)
