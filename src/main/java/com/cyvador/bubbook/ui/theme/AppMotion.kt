/*
 * Motion tokens: animation specs, easings and the keyframe curves that map a 0..1 progress to
 * layer values (alpha, scale, rotation in degrees, offsets in dp). Under reduced motion spec
 * snaps to the end value.
 */
package com.cyvador.bubbook.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.Dp
import kotlin.math.PI
import kotlin.math.sin

/**
 * Holds no state: each member is a fixed easing, a factory that returns an animation spec, or a
 * pure function of a progress or clock value. Callers therefore drive every curve from their own
 * Animatable or frame clock and can call these in any order.
 */
object AppMotion {
    // 缓动
    val cssEaseOut: Easing = CubicBezierEasing(0f, 0f, 0.58f, 1f)
    val curveMeEasing: Easing = CubicBezierEasing(0.65f, 0f, 0.35f, 1f)
    /**
     * A second control point y of 1.4, above 1, makes the curve overshoot past the end value
     * before settling back, so a property driven through it briefly exceeds its target.
     */
    val tapeEasing: Easing = CubicBezierEasing(0.34f, 1.4f, 0.64f, 1f)
    /**
     * The last control point's y of 1.15 gives the same kind of overshoot, but late in the curve.
     */
    val slapEasing: Easing = CubicBezierEasing(0.2f, 0.9f, 0.3f, 1.15f)
    val rhythmWriteEasing: Easing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)

    /** 减弱动效时直接跳到终值。 */
    fun <T> spec(reducedMotion: Boolean, normal: FiniteAnimationSpec<T>): FiniteAnimationSpec<T> =
        if (reducedMotion) snap() else normal

    /**
     * The springs have no fixed duration. dampingRatio 1 settles without bouncing and lower ratios
     * bounce, while higher stiffness finishes sooner, so spatialFast ends quicker than
     * spatialDefault and without overshoot.
     */
    fun <T> spatialDefault(): FiniteAnimationSpec<T> = spring(dampingRatio = 0.8f, stiffness = 380f)
    fun <T> spatialFast(): FiniteAnimationSpec<T> = spring(dampingRatio = 1f, stiffness = 1400f)
    fun <T> effectsDefault(): FiniteAnimationSpec<T> = tween(200, easing = cssEaseOut)
    fun <T> effectsFast(): FiniteAnimationSpec<T> = tween(120, easing = cssEaseOut)
    fun switchSlide(): FiniteAnimationSpec<Dp> = spring(dampingRatio = 0.6f, stiffness = 500f)

    fun addSheet(): FiniteAnimationSpec<Float> = tween(320, easing = cssEaseOut)
    fun pressDown(): FiniteAnimationSpec<Float> = tween(90, easing = LinearEasing)
    /**
     * The clock specs use linear easing, so the animated value equals the elapsed fraction. The
     * shape of the motion comes from the keyframe functions below, which receive that fraction as
     * t.
     */
    fun boingClock(): FiniteAnimationSpec<Float> = linearClock(500)
    fun toastIn(): FiniteAnimationSpec<Float> = linearClock(420)
    fun toastOut(): FiniteAnimationSpec<Float> = linearClock(260)
    fun tapeClock(): FiniteAnimationSpec<Float> = linearClock(360)
    fun stampClock(): FiniteAnimationSpec<Float> = linearClock(480)
    fun inkClock(): FiniteAnimationSpec<Float> = linearClock(600)
    fun tickOn(): FiniteAnimationSpec<Float> = tween(260, easing = cssEaseOut)
    fun tickOff(): FiniteAnimationSpec<Float> = tween(140, easing = cssEaseOut)
    fun circleOn(): FiniteAnimationSpec<Float> = tween(320, easing = cssEaseOut)
    fun circleOff(): FiniteAnimationSpec<Float> = tween(160, easing = cssEaseOut)
    fun linearClock(ms: Int): FiniteAnimationSpec<Float> = tween(ms, easing = LinearEasing)
    fun squashClock(ms: Int): FiniteAnimationSpec<Float> = linearClock(ms)
    fun write(ms: Int, easing: Easing = cssEaseOut): FiniteAnimationSpec<Float> = tween(ms, easing = easing)
    /** 数字滚轮：高位先停，低位晚一点。 */
    fun roll(ordinal: Int): FiniteAnimationSpec<Float> = tween(420 + ordinal * 60, easing = cssEaseOut)

    /** 关键帧折线：k 为 (时刻, 值) 成对排列，时刻 0..1 递增。 */
    private fun kf(t: Float, vararg k: Float): Float {
        // Clamping makes every keyframe curve hold its first value before 0 and its last value
        // after 1. k must hold at least two (time, value) pairs.
        val x = t.coerceIn(0f, 1f)
        var i = 2
        // Stops at the first keyframe time not below x, or at the last pair. i always indexes a
        // time, with its value at i+1 and the previous pair at i-2 and i-1. For boingScale at
        // t=0.4 the loop passes 0.3 and stops at 0.55.
        while (i < k.size - 2 && x > k[i]) i += 2
        val span = k[i] - k[i - 2]
        // Two keyframes with the same time give span 0, and f=1 jumps straight to the later value,
        // making a step without dividing by zero.
        val f = if (span <= 0f) 1f else ((x - k[i - 2]) / span).coerceIn(0f, 1f)
        // Continuing t=0.4: f=(0.4-0.3)/0.25=0.4, so the scale is 1.12+(0.94-1.12)*0.4=1.048.
        return k[i - 1] + (k[i + 1] - k[i - 1]) * f
    }

    /**
     * With a whole number of cycles the wave is 0 at both t=0 and t=1, so the looped and shaking
     * curves start and end at their rest value.
     */
    private fun wave(t: Float, cycles: Float): Float = sin(2f * PI.toFloat() * cycles * t)

    fun boingScale(t: Float) = kf(t, 0f, 1f, 0.3f, 1.12f, 0.55f, 0.94f, 0.8f, 1.03f, 1f, 1f)
    fun boingRotation(t: Float) = kf(t, 0f, 0f, 0.3f, -4f, 0.55f, 3f, 0.8f, -1f, 1f, 0f)
    fun stickerPressScale(t: Float) = kf(t, 0f, 1f, 1f, 0.94f)
    fun stickerPressRotation(t: Float) = kf(t, 0f, 0f, 1f, -2f)

    fun slapAlpha(t: Float) = kf(t, 0f, 0f, 0.35f, 1f, 1f, 1f)
    fun slapScale(t: Float) = kf(t, 0f, 1.35f, 0.6f, 0.96f, 1f, 1f)
    fun slapTranslationDp(t: Float) = kf(t, 0f, -18f, 0.6f, 2f, 1f, 0f)
    /**
     * rot scales the whole curve: it starts at rot, swings to -0.2*rot at t=0.6 and ends at 0.
     */
    fun slapRotation(t: Float, rot: Float) = rot * kf(t, 0f, 1f, 0.6f, -0.2f, 1f, 0f)

    fun fadeUpAlpha(t: Float) = t.coerceIn(0f, 1f)
    /**
     * Starts 8 dp down at t=0 and eases to 0 at t=1.
     */
    fun fadeUpOffsetDp(t: Float) = 8f * (1f - cssEaseOut.transform(t.coerceIn(0f, 1f)))
    fun homeTapeScaleX(t: Float) = kf(t, 0f, 0f, 0.7f, 1.04f, 1f, 1f)
    fun homeTapeAlpha(t: Float) = kf(t, 0f, 0f, 0.3f, 1f, 1f, 1f)
    fun popScale(t: Float) = kf(t, 0f, 0.6f, 0.6f, 1.08f, 1f, 1f)
    fun popAlpha(t: Float) = kf(t, 0f, 0f, 0.4f, 1f, 1f, 1f)
    /**
     * Here the keyframes are added to rot rather than multiplied, so the rotation starts 8 degrees
     * past its resting angle and ends exactly at rot.
     */
    fun popRotation(t: Float, rot: Float) = rot + kf(t, 0f, 8f, 0.6f, -2f, 1f, 0f)
    fun flutterAlpha(t: Float) = kf(t, 0f, 0f, 0.3f, 1f, 1f, 1f)
    fun flutterRotation(t: Float) = kf(t, 0f, -8f, 0.4f, 4f, 0.7f, -2f, 1f, 0f)
    fun flutterTranslationDp(t: Float) = kf(t, 0f, -24f, 0.6f, 2f, 1f, 0f)
    fun growScaleY(t: Float) = kf(t, 0f, 0f, 0.8f, 1.04f, 1f, 1f)
    // 起止都是 1：静止的脉冲不改变大小
    fun squashScaleX(t: Float) = kf(t, 0f, 1f, 0.3f, 1.18f, 0.6f, 0.94f, 1f, 1f)
    fun squashScaleY(t: Float) = kf(t, 0f, 1f, 0.3f, 0.86f, 0.6f, 1.05f, 1f, 1f)

    fun toastEnterAlpha(t: Float) = kf(t, 0f, 0f, 0.3f, 1f, 1f, 1f)
    fun toastEnterScaleX(t: Float) = kf(t, 0f, 0.7f, 0.55f, 1.06f, 1f, 1f)
    fun toastEnterScaleY(t: Float) = kf(t, 0f, 0.7f, 0.55f, 1.04f, 1f, 1f)
    fun toastEnterTranslationXDp(t: Float) = kf(t, 0f, -12f, 0.6f, 2f, 1f, 0f)
    fun toastEnterTranslationYDp(t: Float) = kf(t, 0f, 24f, 0.6f, -3f, 1f, 0f)
    fun toastEnterRotation(t: Float) = kf(t, 0f, -6f, 0.6f, 1.5f, 1f, 0f)
    fun toastExitAlpha(t: Float) = kf(t, 0f, 1f, 1f, 0f)
    fun toastExitTranslationXDp(t: Float) = kf(t, 0f, 0f, 1f, 16f)
    fun toastExitTranslationYDp(t: Float) = kf(t, 0f, 0f, 1f, 20f)
    fun toastExitRotation(t: Float) = kf(t, 0f, 0f, 1f, 8f)

    fun stampAlpha(t: Float) = kf(t, 0f, 0f, 0.2f, 1f, 1f, 1f)
    fun stampScale(t: Float) = kf(t, 0f, 2.2f, 0.45f, 0.92f, 0.7f, 1.04f, 1f, 1f)
    /**
     * Unlike most curves here, this rotation settles at -6 degrees rather than 0, so the stamp
     * rests tilted.
     */
    fun stampRotation(t: Float) = kf(t, 0f, -18f, 0.45f, -4f, 1f, -6f)
    fun inkTravel(t: Float) = cssEaseOut.transform(t.coerceIn(0f, 1f))
    fun inkScale(t: Float) = kf(t, 0f, 1f, 1f, 0.4f)
    fun inkAlpha(t: Float) = kf(t, 0f, 0f, 0.15f, 1f, 1f, 0f)

    // 循环相位 p ∈ [0,1)
    fun breatheScale(p: Float) = 1f + 0.08f * wave(p, 1f)
    /**
     * The sine spans -1..1, so breatheScale runs 0.92..1.08, breatheAlpha 0.5..1 and flickerAlpha
     * 0.1..1.
     */
    fun breatheAlpha(p: Float) = 0.75f + 0.25f * wave(p, 1f)
    fun flickerAlpha(p: Float) = 0.55f + 0.45f * wave(p, 1f)
    fun zzzAlpha(t: Float) = kf(t, 0f, 0f, 0.2f, 1f, 0.8f, 1f, 1f, 0f)
    fun zzzTranslationX(t: Float) = kf(t, 0f, 0f, 1f, 10f)
    fun zzzTranslationY(t: Float) = kf(t, 0f, 0f, 1f, -30f)
    fun zzzScale(t: Float) = kf(t, 0f, 0.6f, 1f, 1.2f)
    fun zzzRotation(t: Float) = kf(t, 0f, -10f, 1f, 10f)
    /** 经过 a0 → a → b → c 四个关键点的慢漂。 */
    fun drift(t: Float, a0: Float, a: Float, b: Float, c: Float) =
        kf(t, 0f, a0, 1f / 3f, a, 2f / 3f, b, 1f, c)

    fun confettiScale(t: Float) = kf(t, 0f, 0.4f, 0.15f, 1f, 1f, 0.8f)
    fun confettiAlpha(t: Float) = kf(t, 0f, 1f, 0.7f, 1f, 1f, 0f)
    fun confettiX(t: Float, dx: Float) = dx * cssEaseOut.transform(t.coerceIn(0f, 1f))
    /** 先向上抛 up，再按 t² 下落 drop（dp，向下为正）。 */
    fun confettiY(t: Float, up: Float, drop: Float) =
        -up * cssEaseOut.transform(t.coerceIn(0f, 1f)) + drop * t * t
    /**
     * Linear in t: the spin reaches rot degrees at t=1 and keeps growing past it, since t is not
     * clamped.
     */
    fun confettiSpin(t: Float, rot: Float) = rot * t
    /** 绕横轴翻面：纵向缩放系数在 -1..1 间摆动。 */
    fun confettiFlip(t: Float, rot: Float) = kotlin.math.cos(t * rot / 45f)
    /**
     * The amplitude falls linearly to 0 at t=1 and stays 0 after that, because the multiplier is
     * clamped while the wave is not. shakeX makes three swings of up to 6, and shakeY makes two of
     * up to 2.
     */
    fun shakeX(t: Float) = 6f * wave(t, 3f) * (1f - t.coerceIn(0f, 1f))
    fun shakeY(t: Float) = 2f * wave(t, 2f) * (1f - t.coerceIn(0f, 1f))
    fun rowMarkReveal(t: Float) = kf(t, 0f, 0f, 0.6f, 1f, 1f, 1f)
    fun rowMarkAlpha(t: Float) = kf(t, 0f, 0f, 0.1f, 1f, 0.8f, 1f, 1f, 0f)

    /** 第 index 根（共 count 根）柱子的起长延迟，总错开不超过 360ms。 */
    fun growDelayMs(index: Int, count: Int): Long = (index * minOf(40, 360 / count.coerceAtLeast(1))).toLong()
    /** 曲线第 i 个点（共 n 个）随墨线到达时弹出。 */
    fun dotDelayMs(i: Int, n: Int): Int = 350 + if (n <= 1) 0 else 750 * i / (n - 1)
    /** 网格 200+600、曲线 350+750，再加最后一个点的 300ms 弹出。 */
    fun curveTotalMs(points: Int): Int = if (points <= 0) 1100 else dotDelayMs(points - 1, points) + 300
    /** 把全局时钟 elapsedMs 映射为某段 [delayMs, delayMs+durationMs] 内的缓动进度。 */
    fun span(elapsedMs: Float, delayMs: Int, durationMs: Int, easing: Easing): Float =
        easing.transform(((elapsedMs - delayMs) / durationMs.coerceAtLeast(1)).coerceIn(0f, 1f))

    /**
     * The gap between one sticker's start and the next one's. With lastIndex 3 the window is
     * 3*40+340=460 ms.
     */
    private const val SHEET_SLAP_STAGGER_MS = 40
    /**
     * Each sticker's own run: span maps time within [slot*40, slot*40+340] linearly to 0..1.
     */
    private const val SHEET_SLAP_MS = 340
    /** 记一笔贴纸依次拍下的总时长。 */
    fun sheetSlapWindow(lastIndex: Int): Int = lastIndex.coerceAtLeast(0) * SHEET_SLAP_STAGGER_MS + SHEET_SLAP_MS
    /** 第 slot 张贴纸在 time 时的进度；time 为 0 表示静止（已拍完）；不在视口内为 null。 */
    fun sheetSlapT(time: Int, slot: Int, inViewport: Boolean): Float? = when {
        // Being outside the viewport is checked first, so even a finished sticker returns null
        // there.
        !inViewport -> null
        // A time of 0 or below is the resting state, in which every slot reads fully landed at 1.
        time <= 0 -> 1f
        else -> span(time.toFloat(), slot * SHEET_SLAP_STAGGER_MS, SHEET_SLAP_MS, LinearEasing)
    }
    /** 每个沸腾关键帧一个噪声种子。 */
    fun boilSeed(bucket: Int): Float = bucket * 17.31f + 3.7f
}
