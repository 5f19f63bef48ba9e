/*
 * Provides Compose entrance and emphasis animations, as modifiers and as remembered Animatables.
 * Each keeps a remembered Animatable that runs from 0 to 1, driven by a LaunchedEffect. When
 * LocalReducedMotion is set, the effect snaps straight to the end value; otherwise it waits a
 * delay and then animates with a spec from AppMotion. The modifiers map the progress to
 * graphicsLayer properties through AppMotion curves, or to a clip width. An animating flag drops
 * the layer once the motion ends. clockedLayer carries this pattern for fadeUp, fadeIn, tapeIn and
 * popIn, which differ only in the layer block.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import kotlinx.coroutines.delay
import kotlin.ranges.coerceIn

/**
 * Staggered entrance that waits delayMillis + index * staggerMillis before animating over
 * durationMillis. For example, index 3 with the default stagger of 40 and no delay waits 120 ms.
 */
@Composable
fun Modifier.slapIn(
    index: Int,
    rotation: Float = -6f,
    staggerMillis: Int = 40,
    delayMillis: Int = 0,
    durationMillis: Int = 340,
): Modifier {
    // These checks throw IllegalStateException during composition, so bad arguments fail fast
    // rather than producing odd timings.
    check(index >= 0) { "slapIn index 不能为负" }
    check(staggerMillis >= 0) { "slapIn 错开不能为负" }
    check(delayMillis >= 0) { "slapIn 延迟不能为负" }
    check(durationMillis > 0) { "slapIn 时长必须大于 0" }

    val reduced = LocalReducedMotion.current
    // The start value follows reduced, so under reduced motion the very first frame is already
    // settled instead of drawing one frame at progress 0.
    val progress = remember { Animatable(if (reduced) 1f else 0f) }
    val animating = remember { mutableStateOf(!reduced) }

    // The effect is keyed on reduced only, so changing index or the timings after the first
    // composition does not replay the motion.
    LaunchedEffect(reduced) {
        if (reduced) {
            progress.snapTo(1f)
            animating.value = false
            return@LaunchedEffect
        }
        animating.value = true
        // Resetting to 0 means that turning reduced motion off restarts the entrance from the
        // beginning rather than from wherever it was left.
        progress.snapTo(0f)
        val delay = delayMillis + index * staggerMillis
        if (delay > 0) kotlinx.coroutines.delay(delay.toLong())
        progress.animateTo(1f, AppMotion.linearClock(durationMillis))
        animating.value = false
    }

    // Once finished or skipped, the receiver is returned unchanged, so no layer stays around the
    // content.
    if (!animating.value) return this

    // Progress is read inside the layer lambda, so each animation frame updates the layer
    // properties.
    return graphicsLayer {
        val t = progress.value
        // ModulateAlpha applies alpha to each drawing operation instead of rendering into an
        // offscreen buffer first.
        compositingStrategy = CompositingStrategy.ModulateAlpha
        alpha = AppMotion.slapAlpha(t)
        translationY = AppMotion.slapTranslationDp(t).dp.toPx()
        val scale = AppMotion.slapScale(t)
        scaleX = scale
        scaleY = scale
        rotationZ = AppMotion.slapRotation(t, rotation)
    }
}

/**
 * Reveals content left to right over durationMillis. Unlike the others it keeps no animating flag,
 * so the drawWithContent stays attached and simply draws in full once progress reaches 1.
 */
@Composable
fun Modifier.writeIn(
    delayMillis: Int = 0,
    durationMillis: Int = 380,
    easing: Easing = AppMotion.cssEaseOut,
    key: Any? = null,
): Modifier {
    check(delayMillis >= 0) { "writeIn 延迟不能为负" }
    check(durationMillis > 0) { "writeIn 时长必须大于 0" }

    val reduced = LocalReducedMotion.current
    val progress = remember { Animatable(if (reduced) 1f else 0f) }

    // Changing key replays the reveal from 0, for example when the content being written changes.
    LaunchedEffect(reduced, key) {
        if (reduced) {
            progress.snapTo(1f)
            return@LaunchedEffect
        }
        progress.snapTo(0f)
        if (delayMillis > 0) delay(delayMillis.toLong())
        progress.animateTo(1f, AppMotion.write(durationMillis, easing))
    }

    return drawWithContent {
        val value = progress.value
        when {
            value >= 1f -> drawContent()
            else -> {
                // Reveal the content left to right by clipping its width to the progress.
                val width = size.width * value.coerceIn(0f, 1f)
                clipRect(left = 0f, top = 0f, right = width, bottom = size.height) {
                    this@drawWithContent.drawContent()
                }
            }
        }
    }
}

/**
 * Returns a progress that follows on, animating to 1 with onSpec or to 0 with offSpec. It starts
 * at 1 only when on is true and either animateOnStart is false or motion is reduced. For example,
 * on=true with animateOnStart=true and no reduction starts at 0 and animates up on the first
 * effect run.
 */
@Composable
fun rememberDrawProgress(
    on: Boolean,
    onSpec: FiniteAnimationSpec<Float>,
    offSpec: FiniteAnimationSpec<Float>,
    animateOnStart: Boolean = false,
): Animatable<Float, AnimationVector1D> {
    val reduced = LocalReducedMotion.current
    val progress = remember {
        Animatable(if (on && (!animateOnStart || reduced)) 1f else 0f)
    }

    // This also runs on the first composition. A new value of on or reduced relaunches the effect,
    // and the new animateTo continues from the current value.
    LaunchedEffect(on, reduced) {
        val target = if (on) 1f else 0f
        if (reduced) {
            progress.snapTo(target)
        } else {
            progress.animateTo(target, if (on) onSpec else offSpec)
        }
    }
    return progress
}

/**
 * Runs 0 to 1 each time key changes after the first composition, then rests at 1. When reduced or
 * disabled, it snaps to 0 instead.
 */
@Composable
fun rememberSquashPulse(
    key: Any?,
    durationMillis: Int,
    enabled: Boolean = true,
): Animatable<Float, AnimationVector1D> {
    val reduced = LocalReducedMotion.current
    val progress = remember { Animatable(0f) }
    // This flag lives across recompositions, so only the effect's very first run is skipped.
    val first = remember { mutableStateOf(true) }

    // Keyed on key alone: reduced and enabled are read only when key changes, and changing them by
    // themselves starts nothing.
    LaunchedEffect(key) {
        // The initial composition does not pulse; only later key changes do.
        if (first.value) {
            first.value = false
            return@LaunchedEffect
        }
        if (reduced || !enabled) {
            progress.snapTo(0f)
            return@LaunchedEffect
        }
        progress.snapTo(0f)
        progress.animateTo(1f, AppMotion.squashClock(durationMillis))
    }
    return progress
}

@Composable
fun Modifier.fadeUp(delayMs: Int = 0, durationMs: Int = 220): Modifier = clockedLayer(
    delayMs = delayMs,
    durationMs = durationMs,
) {
    alpha = AppMotion.fadeUpAlpha(it)
    translationY = AppMotion.fadeUpOffsetDp(it).dp.toPx()
}

@Composable
fun Modifier.fadeIn(delayMs: Int = 0, durationMs: Int = 300): Modifier = clockedLayer(
    delayMs = delayMs,
    durationMs = durationMs,
) {
    alpha = AppMotion.fadeUpAlpha(it)
}

@Composable
fun Modifier.tapeIn(delayMs: Int): Modifier = clockedLayer(
    delayMs = delayMs,
    durationMs = 260,
) {
    // The pivot sits at the left edge, vertically centred, so the scaleX growth extends rightwards
    // from the left side.
    transformOrigin = TransformOrigin(0f, 0.5f)
    scaleX = AppMotion.homeTapeScaleX(it)
    alpha = AppMotion.homeTapeAlpha(it)
}

@Composable
fun Modifier.popIn(delayMs: Int, rotation: Float, durationMs: Int = 450): Modifier = clockedLayer(
    delayMs = delayMs,
    durationMs = durationMs,
) {
    val scale = AppMotion.popScale(it)
    this.scaleX = scale
    this.scaleY = scale
    alpha = AppMotion.popAlpha(it)
    // The layer holds only the difference from rotation, so when popRotation returns rotation
    // itself the layer adds no tilt.
    rotationZ = AppMotion.popRotation(it, rotation) - rotation
}

/**
 * Plays once each time play becomes true, after delayMillis. animating starts false, so no layer
 * is attached before the first play.
 */
@Composable
fun Modifier.boingOnce(play: Boolean, delayMillis: Int = 300): Modifier {
    check(delayMillis >= 0) { "boing 延迟不能为负" }
    val reduced = LocalReducedMotion.current
    val progress = remember { Animatable(0f) }
    val animating = remember { mutableStateOf(false) }

    LaunchedEffect(play, reduced, delayMillis) {
        // Turning play off, or reducing motion, resets progress to 0 and drops the layer, so a
        // later true plays the motion again.
        if (!play || reduced) {
            animating.value = false
            progress.snapTo(0f)
            return@LaunchedEffect
        }
        animating.value = true
        if (delayMillis > 0) delay(delayMillis.toLong())
        progress.snapTo(0f)
        progress.animateTo(1f, AppMotion.boingClock())
        animating.value = false
    }

    if (!animating.value) return this
    return graphicsLayer {
        val t = progress.value
        val scale = AppMotion.boingScale(t)
        scaleX = scale
        scaleY = scale
        rotationZ = AppMotion.boingRotation(t)
    }
}

/**
 * Entrance delayed by index * 110 + 150 ms and then run for 700 ms. For example, index 2 waits 370
 * ms, and the check keeps every delay at least 150 ms.
 */
@Composable
fun Modifier.flutterIn(index: Int, key: Any?): Modifier {
    check(index >= 0) { "flutterIn index 不能为负" }
    val reduced = LocalReducedMotion.current
    val progress = remember { Animatable(if (reduced) 1f else 0f) }
    val animating = remember { mutableStateOf(!reduced) }

    LaunchedEffect(reduced, index, key) {
        if (reduced) {
            progress.snapTo(1f)
            animating.value = false
            return@LaunchedEffect
        }
        animating.value = true
        progress.snapTo(0f)
        val delay = index * 110 + 150
        if (delay > 0) kotlinx.coroutines.delay(delay.toLong())
        progress.animateTo(1f, AppMotion.linearClock(700))
        animating.value = false
    }

    if (!animating.value) return this
    return graphicsLayer {
        compositingStrategy = CompositingStrategy.ModulateAlpha
        alpha = AppMotion.flutterAlpha(progress.value)
        translationY = AppMotion.flutterTranslationDp(progress.value).dp.toPx()
        rotationZ = AppMotion.flutterRotation(progress.value)
    }
}

/**
 * Scales vertically from the bottom edge, or from the top when fromTop is set, after a delay that
 * AppMotion.growDelayMs derives from index and count.
 */
@Composable
fun Modifier.growUp(
    index: Int,
    count: Int,
    key: Any?,
    fromTop: Boolean = false,
): Modifier {
    // index must lie in 0 until count, so a count of 0 always fails this check.
    check(index >= 0 && index < count) { "growUp index 越界: $index / $count" }
    val reduced = LocalReducedMotion.current
    val progress = remember { Animatable(if (reduced) 1f else 0f) }
    val animating = remember { mutableStateOf(!reduced) }

    // index and count are not keys; only reduced or a new key restarts the growth.
    LaunchedEffect(reduced, key) {
        if (reduced) {
            progress.snapTo(1f)
            animating.value = false
            return@LaunchedEffect
        }
        animating.value = true
        progress.snapTo(0f)
        kotlinx.coroutines.delay(AppMotion.growDelayMs(index, count))
        progress.animateTo(1f, AppMotion.linearClock(480))
        animating.value = false
    }

    if (!animating.value) return this
    return graphicsLayer {
        transformOrigin = TransformOrigin(0.5f, if (fromTop) 0f else 1f)
        scaleY = AppMotion.growScaleY(progress.value)
    }
}

/**
 * Shared driver for the simpler entrances. Keys include delayMs and durationMs, so new timings
 * replay the motion. block receives the current progress and sets layer properties on top of
 * ModulateAlpha.
 */
@Composable
private fun Modifier.clockedLayer(
    delayMs: Int,
    durationMs: Int,
    block: GraphicsLayerScope.(Float) -> Unit,
): Modifier {
    check(delayMs >= 0) { "进场延迟不能为负" }
    check(durationMs > 0) { "进场时长必须大于 0" }
    val reduced = LocalReducedMotion.current
    val progress = remember { Animatable(if (reduced) 1f else 0f) }
    val animating = remember { mutableStateOf(!reduced) }

    LaunchedEffect(reduced, delayMs, durationMs) {
        if (reduced) {
            progress.snapTo(1f)
            animating.value = false
            return@LaunchedEffect
        }
        animating.value = true
        progress.snapTo(0f)
        if (delayMs > 0) delay(delayMs.toLong())
        progress.animateTo(1f, AppMotion.linearClock(durationMs))
        animating.value = false
    }

    if (!animating.value) return this
    return graphicsLayer {
        compositingStrategy = CompositingStrategy.ModulateAlpha
        block(progress.value)
    }
}
