/*
 * Converts epoch milliseconds to the local calendar day in the given zone and formats it with
 * DAY_FMT.
 */
package com.cyvador.bubbook.data.import_

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// 日期格式 yyyy/M/d（不补零）
private val DAY_FMT = DateTimeFormatter.ofPattern("yyyy/M/d")
fun formatPiyoDay(millis: Long, zone: ZoneId): String =
    Instant.ofEpochMilli(millis).atZone(zone).toLocalDate().format(DAY_FMT)
