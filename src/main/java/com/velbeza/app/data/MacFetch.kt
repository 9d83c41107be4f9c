/*
 * One snapshot of the MAC filter: the listed rules, the policy of each wireless network, and an
 * error message if the read failed.
 */
package com.velbeza.app.data

data class MacFetch(
    val rules: List<MacRule> = emptyList(),
    val policies: List<MacPolicy> = emptyList(),
    val error: String? = null,
)
