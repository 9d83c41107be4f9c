package com.velbeza.app.data

/**
 * A daily blocking window for the parental rule named ruleName. Times are minutes from midnight;
 * an end before the start crosses midnight (23:00 - 07:00). Bit i of daysMask is the i-th day the
 * schedule page's day picker shows, Saturday first: bit 0 = Saturday ... bit 6 = Friday, so
 * 0b1111111 is every day.
 */
data class RuleSchedule(
    val ruleName: String,
    val enabled: Boolean,
    val startMinutes: Int,
    val endMinutes: Int,
    val daysMask: Int,
) {
    /**
     * True when the rule should be blocked on day (0 = Saturday .. 6 = Friday) at minute of the
     * day. The part of a crossing window after midnight belongs to the day it started on.
     */
    fun blocksAt(day: Int, minute: Int): Boolean {
        fun onDay(d: Int) = daysMask and (1 shl ((d + 7) % 7)) != 0
        return if (startMinutes <= endMinutes) {
            minute in startMinutes until endMinutes && onDay(day)
        } else {
            (minute >= startMinutes && onDay(day)) || (minute < endMinutes && onDay(day - 1))
        }
    }
}
