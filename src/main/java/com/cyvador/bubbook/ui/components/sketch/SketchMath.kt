/*
 * Small pure helpers for the sketch UI: cyclic tilt and drop offsets for stickers, slider snapping
 * from a drag position or a raw value, and fading of ruler ticks by distance. None of them keep
 * state.
 */
package com.cyvador.bubbook.ui.components.sketch

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Both tables have four entries, matching the mod(4) lookups; mod rather than rem keeps negative
 * indices in range.
 */
private val stickerTurns = floatArrayOf(-2f, 1.5f, -1f, 2.2f)
private val stickerDrops = floatArrayOf(0f, 3f, 0f, 2f)

/** 贴纸倾斜角：按索引循环取 -2°/+1.5°/-1°/+2.2°。 */
fun stickerTurn(index: Int): Float = stickerTurns[index.mod(4)]

/** 贴纸下沉量：按索引循环取 0/3/0/2。 */
fun stickerDrop(index: Int): Float = stickerDrops[index.mod(4)]

/**
 * 把拖动位置换算成滑杆值。
 *
 * 按 `(x - trackStart) / 轨道` 取比例，换算到 [min]..[max]，
 * 再对齐到从 [min] 起的 [step] 整数倍并夹在范围内。
 */
fun sliderValueAt(
    x: Float,
    trackStart: Float,
    trackEnd: Float,
    min: Int,
    max: Int,
    step: Int,
): Int {
    check(step > 0) { "滑杆步进必须大于 0" }
    check(max >= min) { "滑杆范围颠倒: $min..$max" }
    check(trackEnd != trackStart) { "滑杆轨道宽度为 0" }
    // Drags past either end clamp to 0 or 1, so the result never leaves min..max.
    val fraction = ((x - trackStart) / (trackEnd - trackStart)).coerceIn(0f, 1f)
    val raw = fraction * (max - min) + min
    // Example: min=0, max=10, step=3 and a drag 45% along the track give raw 4.5, 1.5 steps, which
    // rounds to 2, so the value is 6; a drag to the far end gives 3.33 steps and 9, not 10.
    return (((raw - min) / step).roundToInt() * step + min).coerceIn(min, max)
}

/**
 * 把 [raw] 对齐到从 [min] 起的 [step] 整数倍，夹在 [min]..[max] 内，
 * 再四舍五入保留 [decimals] 位小数。
 */
fun snapToStep(
    raw: Double,
    min: Double,
    max: Double,
    step: Double,
    decimals: Int,
): Double {
    // Example: raw 0.37, min 0, step 0.25 gives 1.48 steps, which rounds to 1, so the snapped
    // value is 0.25.
    val steps = ((raw - min) / step).roundToInt()
    val snapped = (min + steps * step).coerceIn(min, max)
    val factor = 10.0.pow(decimals)
    // The last rounding removes floating-point noise such as 0.30000000000000004 turning into 0.3
    // with decimals=2.
    return (snapped * factor).roundToInt() / factor
}

/**
 * 标尺刻度远离中线的透明度。
 *
 * 越远越淡，最淡为 0.35；[half] 是降到最淡时的距离。
 */
fun rulerTickAlpha(dx: Float, half: Float): Float {
    check(half > 0f) { "刻度半宽必须大于 0" }
    // Example: dx at half of half gives 1 - 0.325 = 0.675; any |dx| at or beyond half gives the
    // floor of 0.35.
    return 1f - 0.65f * min(1f, abs(dx) / half)
}
