/*
 * Keeps cookies for anonymous requests in the shared RouterClient.anonymousCookies list, locking
 * on it, and gives every request a copied snapshot whatever its URL.
 */
package com.velbeza.app.data

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** Separate cookie store for anonymous requests, kept apart from cookieStore. */
internal class RouterClientAnonymousCookieJar : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        synchronized(RouterClient.anonymousCookies) {
            cookies.forEach { cookie ->
                RouterClient.anonymousCookies.removeAll { it.name == cookie.name }
                RouterClient.anonymousCookies += cookie
            }
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(RouterClient.anonymousCookies) { RouterClient.anonymousCookies.toList() }
}
