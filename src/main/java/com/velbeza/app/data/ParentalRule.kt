package com.velbeza.app.data

/** One managed parental-control rule. */
data class ParentalRule(
    val name: String,
    val mac: String,
    val enabled: Boolean,
    val daysEveryday: Boolean = true,
    val startMinutes: Int = 0,
    val endMinutes: Int = 23 * 60 + 59,
    val action: String = "Ban Internet Access",
    val pendingSync: Boolean = false,
    val instanceId: String = "",
)
