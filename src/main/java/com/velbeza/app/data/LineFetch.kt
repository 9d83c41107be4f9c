/*
 * Carries line data or an error message; both default to null.
 */
package com.velbeza.app.data

data class LineFetch(
    val info: LineInfo? = null,
    val error: String? = null
)
