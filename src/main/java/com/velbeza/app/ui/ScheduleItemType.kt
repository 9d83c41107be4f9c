/*
 * Returns null as the content type for every row, so all schedule rows share one type.
 */
package com.velbeza.app.ui

import com.velbeza.app.data.RuleSchedule

class ScheduleItemType(
    private val items: List<RuleSchedule>,
) : (Int) -> Any? {
    // Schedule rows have no distinct content type; the item is only looked up.
    override fun invoke(index: Int): Any? {
        // Throws on an out-of-range index, just as the key and content lookups would.
        items[index]
        return null
    }
}
