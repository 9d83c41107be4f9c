/*
 * Stores session cookies in RouterClient.cookieStore under a lock on that list, keeping one cookie
 * per name and giving every request a copied snapshot regardless of URL.
 */
package com.velbeza.app.data

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

internal class RouterClientCookieJar : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        synchronized(RouterClient.cookieStore) {
            cookies.forEach { cookie ->
                RouterClient.cookieStore.removeAll { it.name == cookie.name }
                RouterClient.cookieStore += cookie
            }
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(RouterClient.cookieStore) { RouterClient.cookieStore.toList() }
}
