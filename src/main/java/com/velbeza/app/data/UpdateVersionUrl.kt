package com.velbeza.app.data

/** version.json 地址，直链。The host may point it elsewhere (tests: this machine) with -Dvelbeza.update.url. */
val UPDATE_VERSION_URL: String
    get() = System.getProperty("velbeza.update.url") ?: "https://example.com/velbeza/version.json"
