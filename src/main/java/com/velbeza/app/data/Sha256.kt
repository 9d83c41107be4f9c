package com.velbeza.app.data

import java.security.MessageDigest

/** Lower-case hex of the SHA-256 digest of the UTF-8 bytes of text; used for the PIN hash. */
fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
