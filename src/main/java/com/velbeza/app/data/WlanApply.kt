/*
 * Pairs a router result with a nullable follow-up WlanFetch.
 */
package com.velbeza.app.data

data class WlanApply(
    val result: RouterResult,
    val fresh: WlanFetch?
)
