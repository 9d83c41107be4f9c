/*
 * Posts a form to the router base URL plus path, adding the stored session token when one exists;
 * any exception yields status 0 and the error text.
 */
package com.velbeza.app.data

internal suspend fun RouterClient.rawPost(
        params: Map<String, String>,
        settings: RouterSettings,
        pathAndQuery: String,
    ): Pair<Int, String> = try {
        val form = buildMap {
            putAll(params)
            // Put after the caller's params, so it replaces any _sessionTOKEN they supplied.
            RouterClient.sessToken?.let { put("_sessionTOKEN", it) }
        }
        postForm("${base(settings)}/$pathAndQuery", form)
    } catch (e: Exception) {
        0 to (e.message ?: "خطأ غير معروف")
    }
