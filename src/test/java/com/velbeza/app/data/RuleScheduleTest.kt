/*
 * Checks RuleSchedule.blocksAt, which takes a day index and a minute of the day. Bit n of the day
 * mask stands for day n, with Saturday as 0 and Friday as 6. A window blocks from its start minute
 * up to, but not at, its end minute, and a window that passes midnight belongs to the day it
 * starts on.
 */
package com.velbeza.app.data

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RuleScheduleTest {
    /**
     * Day indexes, matching the mask bits: 1 shl fri sets only Friday.
     */
    private val sat = 0
    private val fri = 6

    @Test
    fun windowInsideAndOutside() {
        val s = RuleSchedule("Tablet", true, 8 * 60, 12 * 60, 0b1111111)
        // The start minute itself blocks, and the last blocked minute is 11:59.
        assertTrue(s.blocksAt(sat, 8 * 60))
        assertTrue(s.blocksAt(fri, 11 * 60 + 59))
        assertFalse(s.blocksAt(sat, 12 * 60))
        assertFalse(s.blocksAt(sat, 7 * 60 + 59))
    }

    @Test
    fun windowAcrossMidnightBelongsToItsStartDay() {
        // 23:00 - 07:00 on Friday only.
        val s = RuleSchedule("Tablet", true, 23 * 60, 7 * 60, 1 shl fri)
        assertTrue(s.blocksAt(fri, 23 * 60 + 30))
        // 03:00 Saturday is still inside Friday's window, but 03:00 Friday is not, since
        // Thursday's bit is unset.
        assertTrue(s.blocksAt(sat, 3 * 60))
        assertFalse(s.blocksAt(sat, 7 * 60))
        assertFalse(s.blocksAt(sat, 23 * 60 + 30))
        assertFalse(s.blocksAt(fri, 3 * 60))
    }

    @Test
    fun dayLeftOutIsNotBlocked() {
        // Bit 0, Saturday, is clear; day 1 is set.
        val everyDayButSaturday = 0b1111110
        val s = RuleSchedule("Tablet", true, 8 * 60, 12 * 60, everyDayButSaturday)
        assertFalse(s.blocksAt(sat, 9 * 60))
        assertTrue(s.blocksAt(1, 9 * 60))
    }
}
