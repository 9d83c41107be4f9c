/*
 * Groups DSL key-value pairs with per-WAN-instance maps, which default to empty.
 */
package com.velbeza.app.data

data class LineInfo(
    val dsl: Map<String, String>,
    val wanInstances: List<Map<String, String>> = emptyList()
)
