/*
 * Plain helpers the record form shares with home, stats, share, widgets and the live timers:
 * clock and duration text, decimals, sleep-position and diaper-amount labels, epoch/LocalDateTime
 * conversion, the timer ring's face and sweep, and the small timer and bottle rules.
 */
package com.cyvador.bubbook.ui.record

import androidx.annotation.StringRes
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.traces.BottleRecordData
import com.cyvador.bubbook.data.traces.TonicItem
import com.cyvador.bubbook.ui.components.sketch.RingState
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 奶量快捷档位（ml）。 */
val BOTTLE_ML_PRESETS: List<Int> = listOf(60, 90, 120, 150, 180, 210)

/** 奶种预置（存储值即中文原文，显示名见 bottlePresetLabelRes）。 */
val BOTTLE_PRESETS: List<String> = listOf("奶粉", "母乳袋", "水")

/** 上一次瓶喂的奶种与奶量；没有记录时为默认奶种与 120 ml。 */
fun resolveBottlePreset(last: BottleRecordData?): Pair<String, Int> =
    if (last == null) BOTTLE_PRESETS.first() to 120 else last.bottleType to last.amountMl

private val HM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/** 毫秒时间 → "HH:mm"。 */
fun formatHm(millis: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    Instant.ofEpochMilli(millis).atZone(zone).toLocalTime().format(HM)

/** 固定 [decimals] 位小数，四舍五入。 */
fun formatDecimal(v: Double, decimals: Int): String =
    BigDecimal.valueOf(v).setScale(decimals, RoundingMode.HALF_UP).toPlainString()

/** 与上次相比的差值，带正负号；例如 (5.3, 5.0, 1) → "+0.3"。 */
fun formatDelta(cur: Double, prev: Double, decimals: Int): String {
    val d = BigDecimal.valueOf(cur).subtract(BigDecimal.valueOf(prev)).setScale(decimals, RoundingMode.HALF_UP)
    return (if (d.signum() > 0) "+" else "") + d.toPlainString()
}

/** 补剂/药量：去掉多余的 0，例如 1.0 → "1"，0.50 → "0.5"。 */
fun formatTonicAmount(amount: Double): String =
    BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString()

/** 一条补剂："名称 量单位"。 */
fun formatTonicItemLine(item: TonicItem, unitLabel: String): String =
    "${item.name} ${formatTonicAmount(item.amount)}$unitLabel"

/** 亲喂时长 "mm:ss"（分钟可超过 59）。 */
fun formatBreastDuration(sec: Int): String {
    val s = sec.coerceAtLeast(0)
    return "%02d:%02d".format(s / 60, s % 60)
}

/** 计时圈读数：不足一小时 "mm:ss"，否则 "h:mm:ss"。 */
fun formatSleepClock(sec: Int): String {
    val s = sec.coerceAtLeast(0)
    return if (s < 3600) "%02d:%02d".format(s / 60, s % 60)
    else "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
}

/** 睡眠/散步时长读数，同 [formatSleepClock]。 */
fun formatSleepDuration(sec: Int): String = formatSleepClock(sec)

/** 睡姿取值 → 文案。 */
@StringRes
fun positionText(pos: String): Int = when (pos) {
    SleepPositions.SUPINE -> R.string.sleep_pos_supine
    SleepPositions.LEFT -> R.string.sleep_pos_left
    SleepPositions.RIGHT -> R.string.sleep_pos_right
    SleepPositions.PRONE -> R.string.sleep_pos_prone
    SleepPositions.HELD -> R.string.sleep_pos_held
    else -> R.string.sleep_pos_none
}

/** 尿布量取值 → 文案。 */
@StringRes
fun diaperAmountText(amount: String): Int = when (amount) {
    DiaperAmounts.LESS -> R.string.form_diaper_amount_less
    DiaperAmounts.MORE -> R.string.form_diaper_amount_more
    else -> R.string.form_diaper_amount_medium
}

fun Long.toLocalDateTime(zone: ZoneId = ZoneId.systemDefault()): LocalDateTime =
    LocalDateTime.ofInstant(Instant.ofEpochMilli(this), zone)

fun LocalDateTime.toEpochMilli(zone: ZoneId = ZoneId.systemDefault()): Long =
    atZone(zone).toInstant().toEpochMilli()

/** 计时圈外观：走着 → 点按暂停；开始过且有时长 → 点按继续；否则 → 点按开始。 */
fun ringFace(running: Boolean, started: Boolean, seconds: Int): RingFace = when {
    running -> RingFace(RingState.Running, R.string.form_ring_pause)
    started && seconds > 0 -> RingFace(RingState.Paused, R.string.form_ring_resume)
    else -> RingFace(RingState.Idle, R.string.form_ring_start)
}

/** 计时圈的弧：每分钟转一圈。 */
fun ringSweep(seconds: Int): Float = (seconds.coerceAtLeast(0) % 60) / 60f

/** 会话开始过、这一侧有时长且是最后喂的一侧时，这一侧显示为可继续。 */
fun breastSideResumable(started: Boolean, lastSide: FeedSide?, side: FeedSide, seconds: Int): Boolean =
    started && lastSide == side && seconds > 0

/** 只有一侧计过时（有秒数或正在走）时返回那一侧，两侧或都没有时为 null。 */
fun singleTimedBreastSide(leftBaseSec: Int, rightBaseSec: Int, runningSide: FeedSide?): FeedSide? {
    val left = leftBaseSec > 0 || runningSide == FeedSide.LEFT
    val right = rightBaseSec > 0 || runningSide == FeedSide.RIGHT
    return when {
        left && !right -> FeedSide.LEFT
        right && !left -> FeedSide.RIGHT
        else -> null
    }
}

/** 会话从 [startMs] 到 [nowMs] 的整秒数，不为负。 */
fun endedTimerSeconds(startMs: Long, nowMs: Long): Int =
    ((nowMs - startMs) / 1000L).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()

/** 手填分钟数：整数且在 0..1440（一天）之内，否则 null。 */
fun parseFeedMinutes(text: String): Int? = text.trim().toIntOrNull()?.takeIf { it in 0..1440 }

/** 奶量吸附到 [step] 的整倍数并钳在 [min]..[max]。 */
fun snapBottleMl(v: Int, min: Int = 0, max: Int = 400, step: Int = 10): Int =
    (Math.round(v / step.toDouble()) * step).toInt().coerceIn(min, max)

/** 上一条记录的标签仍在选项里时沿用它，否则不预选。 */
fun customTagPrefill(latestTag: String?, options: List<String>): String? =
    latestTag?.takeIf { it in options }
