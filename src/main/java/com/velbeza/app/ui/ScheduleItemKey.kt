/*
 * Turns an index into a key by passing that index and the schedule stored there to key.
 */
package com.velbeza.app.ui

import com.velbeza.app.data.RuleSchedule

class ScheduleItemKey(
    private val key: (Int, RuleSchedule) -> Any?,
    private val items: List<RuleSchedule>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
