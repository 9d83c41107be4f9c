/*
 * Holds a WlanAp list plus nullable error text and password.
 */
package com.velbeza.app.data

data class WlanFetch(
    val aps: List<WlanAp>,
    val error: String? = null,
    val currentPassword: String? = null
)
