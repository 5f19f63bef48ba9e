/*
 * Stateless math for a clock-dial time picker. It converts touch offsets to angles and angles to
 * hour or minute values. 24-hour values split into an outer ring (0–11) and an inner ring (12–23),
 * and the ring is chosen by touch distance. It also clamps and shifts date-times within a range
 * and builds date labels.
 */
package com.cyvador.bubbook.ui.components.clock

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.i18n.UiCopy
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale
import kotlin.comparisons.maxOf
import kotlin.comparisons.minOf
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.roundToInt

/** 时钟交互纯逻辑。 */
internal object ClockTimeLogic {
  /** 一整圈（弧度） */
  const val TAU = (Math.PI * 2).toFloat()

  /** 角度归一化到 [0, TAU)。*/
  fun wrap(angle: Float): Float {
    // Kotlin's % keeps the dividend's sign, so -0.5 stays -0.5 here and becomes TAU − 0.5 below.
    val w = angle % TAU
    return if (w < 0f) w + TAU else w
  }

  /** 由触点相对圆心的偏移得到指针角度（0 在 12 点方向，顺时针增大）。*/
  fun pointerAngle(dx: Float, dy: Float): Float = wrap(atan2(dx, -dy))

  fun hourToAngle(hour: Int): Float {
    require(hour in 0..23) { "小时须在 0–23: $hour" }
    // Hours 3 and 15 both map to PI/2; only the ring tells them apart.
    return ((hour % 12) / 12f) * TAU
  }

  fun minuteToAngle(minute: Int): Float {
    require(minute in 0..59) { "分钟须在 0–59: $minute" }
    return (minute / 60f) * TAU
  }

  /** 24h 小时是否落在内圈（12–23）。*/
  fun isInnerHour(hour: Int): Boolean {
    require(hour in 0..23) { "小时须在 0–23: $hour" }
    return hour >= 12
  }

  /** 由角度解析 24h 小时（内圈 12–23，外圈 0–11）。*/
  fun hourFromAngle(angle: Float, inner: Boolean): Int {
    // Snaps to the nearest hour slot, so 6.2 rad / 0.5236 ≈ 11.84 rounds to 12, which folds back
    // to 0.
    var idx = (wrap(angle) / (TAU / 12f)).roundToInt()
    if (idx == 12) idx = 0
    if (idx < 0) idx += 12
    // For the inner ring, slot 3 gives 15 and slot 0 gives 12.
    return if (inner) {
      // 内圈对应 12–23，0 点位取 12
      if (idx == 0) 12 else idx + 12
    } else {
      idx
    }
  }

  /** 由角度解析分钟（步进 1 分）。*/
  fun minuteFromAngle(angle: Float): Int {
    // For example, PI gives 30, and an angle just under TAU rounds to 60, which wraps to 0.
    val m = (wrap(angle) / TAU * 60f).roundToInt()
    return if (m == 60 || m < 0) 0 else m
  }

  /** 按触点距圆心的距离判定内外圈（dist < innerMax → 内圈）。*/
  fun innerFromDistance(dist: Float, innerMax: Float): Boolean = dist < innerMax

  /** 沿**最短弧**返回 `to` 相对 `from` 的有符号增量（弧度）。*/
  fun shortestDelta(from: Float, to: Float): Float {
    val a = wrap(from)
    val b = wrap(to)
    var d = b - a
    // From 0.1 to 6.2, d = 6.1 exceeds PI, so it becomes about −0.18, a short backward step.
    if (d > PI.toFloat()) d -= TAU
    if (d < -PI.toFloat()) d += TAU
    return d
  }

  /** 把 [dt] 限制在 [lo] 与 [hi] 之间（两端顺序不限）。 */
  fun clampDateTime(
    dt: LocalDateTime,
    lo: LocalDateTime,
    hi: LocalDateTime,
  ): LocalDateTime {
    // Bounds are ordered first, so passing them swapped gives the same result.
    val minLo = minOf(lo, hi)
    val maxHi = maxOf(lo, hi)
    return when {
      dt.isBefore(minLo) -> minLo
      dt.isAfter(maxHi) -> maxHi
      else -> dt
    }
  }

  /** [deltaDays] 为负表示前移、为正表示后移；为 0 时返回 false。 */
  fun canShiftDate(
    current: LocalDateTime,
    deltaDays: Int,
    min: LocalDateTime,
    max: LocalDateTime,
  ): Boolean {
    val day = current.toLocalDate()
    return when {
      // Only calendar dates are compared, so a backward shift is refused anywhere on min's own
      // day, whatever its time.
      deltaDays < 0 -> day.isAfter(minOf(min, max).toLocalDate())
      deltaDays > 0 -> day.isBefore(maxOf(min, max).toLocalDate())
      else -> false
    }
  }

  /** 按自然日偏移，保留时分秒，结果收敛到 [min, max]。 */
  fun shiftDate(
    current: LocalDateTime,
    deltaDays: Int,
    min: LocalDateTime,
    max: LocalDateTime,
  ): LocalDateTime = clampDateTime(current.plusDays(deltaDays.toLong()), min, max)

  /** 日期标签：今天、昨天、同年只显示月日，否则显示年月日。 */
  fun dateChipLabel(
    date: LocalDate,
    today: LocalDate,
    copy: UiCopy,
  ): String {
    // The month-day text is built first because the today and yesterday labels embed it.
    val md = copy(R.string.date_month_day, date.monthValue, date.dayOfMonth)
    return when (date) {
      today -> copy(R.string.clock_date_today, md)
      today.minusDays(1) -> copy(R.string.clock_date_yesterday, md)
      else -> if (date.year == today.year) {
        md
      } else {
        copy(R.string.date_year_month_day, date.year, date.monthValue, date.dayOfMonth)
      }
    }
  }

  /** 两位数补零格式化。*/
  fun pad2(n: Int): String = "%02d".format(Locale.US, n)
}
