package com.velbeza.app.data

/**
 * Device list fetched from the router, with an error message if the fetch failed.
 */
data class DeviceFetch(
    val devices: List<RouterDevice>,
    val error: String? = null,
)
