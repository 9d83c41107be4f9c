/*
 * Sends a GET to the router base plus path; any exception becomes status 0 with its text.
 */
package com.velbeza.app.data

internal suspend fun RouterClient.rawGet(settings: RouterSettings, pathAndQuery: String): Pair<Int, String> = try {
    get("${base(settings)}/$pathAndQuery")
} catch (e: Exception) {
    0 to (e.message ?: "خطأ غير معروف")
}
