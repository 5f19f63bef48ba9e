/*
 * Derives computed and display values from record payloads.
 */
@file:JvmName("RecordDataKt")

package com.cyvador.bubbook.data.traces

/**
 * Falls back to amountMl when preparedMl is null.
 */
fun BottleRecordData.effectivePreparedMl(): Int = preparedMl ?: amountMl

/**
 * Example: prepared 120 and drunk 90 give 30; a null preparedMl gives 0; a negative result throws
 * IllegalStateException.
 */
fun BottleRecordData.leftoverMl(): Int =
    (effectivePreparedMl() - amountMl).also {
        check(it >= 0) { "冲调毫升不能小于喝了毫升" }
    }

/**
 * 沐浴标签的展示行：标签按录入顺序用 ` · ` 串起来（不排序）。
 */
fun BathRecordData.tagsLine(): String = tags.joinToString(" · ")

/**
 * 计时类记录判据：开始时间、结束时间、时长任一存在即视为计时。
 */
fun CustomRecordData.isTimer(): Boolean = startTime != null || endTime != null || durationSec != null
