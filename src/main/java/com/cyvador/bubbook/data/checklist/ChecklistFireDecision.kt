/*
 * Outcome of a checklist alarm decision: schedule at a millisecond time, or cancel.
 */
package com.cyvador.bubbook.data.checklist

/** 清单闹钟的决策：要么在 atMillis 排定，要么取消。 */
sealed class ChecklistFireDecision {
    data class Schedule(val atMillis: Long) : ChecklistFireDecision()
    data object Cancel : ChecklistFireDecision()
}
