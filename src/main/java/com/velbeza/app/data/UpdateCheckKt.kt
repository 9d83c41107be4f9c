@file:JvmName("UpdateCheckKt")

package com.velbeza.app.data

/** version.json 地址，直链。 */
const val UPDATE_VERSION_URL = "https://example.com/velbeza/version.json"
