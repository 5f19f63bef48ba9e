/*
 * Groups six snapshot-state values that the record form reads and writes. Each write recomposes
 * its readers, and the values start as null, 0L or false.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 记录表单的「纸面标记」状态，收成一个值沿组合树透传；各字段均为 Compose 快照状态。
 */
class PaperMarks {
    var editPhrase: String? by mutableStateOf(null)
    var editDayMillis: Long by mutableLongStateOf(0L)
    var loadedStart: Long by mutableLongStateOf(0L)
    var loadedEnd: Long by mutableLongStateOf(0L)
    var loadedTime: Long by mutableLongStateOf(0L)
    var durationRecomputed: Boolean by mutableStateOf(false)
}
