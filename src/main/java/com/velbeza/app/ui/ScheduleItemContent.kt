/*
 * Draws one schedule row of a lazy list from the schedule at the given index in items. Each row is
 * a card with the rule name, the start and end times, an enabled or disabled label, and a text
 * button that runs scheduleAction for that schedule. The index must be within the bounds of items,
 * because it is read directly.
 */
package com.velbeza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velbeza.app.data.RuleSchedule

class ScheduleItemContent(
    private val items: List<RuleSchedule>,
    private val vm: RouterViewModel,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val schedule = items[index]
        AppCard {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The start and end are minute counts that fmtMinutes formats. The label that is
                // added depends only on schedule.enabled.
                Text(
                    "${schedule.ruleName}: ${fmtMinutes(schedule.startMinutes)} - ${fmtMinutes(schedule.endMinutes)} " +
                        if (schedule.enabled) "(\u0634\u063a\u0627\u0644\u0629)" else "(\u0648\u0627\u0642\u0641\u0629)",
                    color = fbText,
                )
                TextButton(
                    onClick = remember(vm, schedule) { { scheduleAction(vm, schedule) } },
                    modifier = Modifier.height(40.dp),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                ) {
                    Text("\u062d\u0630\u0641")
                }
            }
        }
    }
}

// The row's button deletes its schedule; the list drops the row when the new state arrives.
internal fun scheduleAction(vm: RouterViewModel, schedule: RuleSchedule) = vm.deleteSchedule(schedule.ruleName)
