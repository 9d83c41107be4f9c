/*
 * How the router is reached: its address (which may carry a port), the admin login, whether to use
 * https, and the parental-control script tag that refreshAll learns from the router.
 */
package com.velbeza.app.data

data class RouterSettings(
    val host: String = "192.168.1.1",
    val username: String = "admin",
    val password: String = "",
    val useHttps: Boolean = false,
    val parentalScript: String = "",
)
