/*
 * Turns a trash timestamp into a retention state and localized strings for list rows.
 * trashRetention counts the days left in a fixed seven-day window, rounding up; trashRetentionText
 * picks the expiring or days-left string from that result; and formatTrashStamp renders a
 * month-day date plus HH:mm in the given zone.
 */
package com.cyvador.bubbook.ui.trash

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.i18n.UiCopy

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

private const val DAY_MS = 24L * 60 * 60 * 1000

/**
 * 计算记录的剩余保留状态（纯函数）。
 *
 * - `purgeAt = trashedAt + 7 天`
 * - `purgeAt - now <= 0` → [TrashRetention.Expiring]
 * - 其余向上取整天数（1..Int.MAX_VALUE）→ [TrashRetention.Days]
 *
 * @param trashedAt 入回收站时间戳（ms，必须 > 0）
 * @param now 当前时间戳（ms）
 */
fun trashRetention(trashedAt: Long, now: Long): TrashRetention {
    check(trashedAt > 0) { "回收站时间无效" }
    // Exact arithmetic throws ArithmeticException on overflow instead of wrapping to a wrong purge
    // time.
    val purgeAt = Math.addExact(trashedAt, 7 * DAY_MS)
    val remainingMs = Math.subtractExact(purgeAt, now)
    if (remainingMs <= 0) {
        return TrashRetention.Expiring
    }
    // Rounds up: 1 ms left gives 1 day, exactly 24 h gives 1, and 24 h plus 1 ms gives 2.
    val days = (remainingMs + DAY_MS - 1) / DAY_MS
    check(days in 1..Int.MAX_VALUE) { "剩余天数无效" }
    return TrashRetention.Days(days.toInt())
}

/** 取本地化的剩余保留文案，供行 UI 渲染。 */
fun trashRetentionText(trashedAt: Long, now: Long, copy: UiCopy): String =
    when (val r = trashRetention(trashedAt, now)) {
        TrashRetention.Expiring -> copy.invoke(R.string.trash_expiring)
        is TrashRetention.Days -> copy.invoke(R.string.trash_days_left, r.days)
    }

/**
 * 本地化的月日 + `HH:mm` 时间文案。
 */
fun formatTrashStamp(millis: Long, copy: UiCopy, zone: ZoneId = ZoneId.systemDefault()): String {
    val z = Instant.ofEpochMilli(millis).atZone(zone)
    val date = copy.invoke(R.string.date_month_day, z.monthValue, z.dayOfMonth)
    // Locale.US keeps the digits ASCII whatever the device locale.
    val time = "%02d:%02d".format(Locale.US, z.hour, z.minute)
    return copy.invoke(R.string.date_datetime, date, time)
}
