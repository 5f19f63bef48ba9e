/*
 * Press-feedback modifiers for Compose. Each one reads a pressed state, animates a scale or a 0..1
 * progress, applies it while drawing or through a graphics layer, and attaches click handling.
 * appClickable and appCombinedClickable take pressed from the interaction source they share with
 * the clickable. appReleaseClickable tracks the pointer itself and fires on release. The sticker
 * variant plays a down phase and then a boing phase, and calls the click partway through the
 * boing. All of them read LocalReducedMotion and pass it to AppMotion.
 */
package com.cyvador.bubbook.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Scale factors applied while pressed, drawn about the center by pressScaleLayer; for example,
 * 0.92f draws a 100px box at 92px with 4px of margin on each side.
 */
internal const val PressScaleButton = 0.92f
internal const val PressScaleFab = 0.88f
internal const val PressScaleChip = 0.94f
internal const val PressScaleIcon = 0.90f
internal const val PressScaleFace = 0.98f

/** Clickable with an animated press scale; optionally uses the sticker boing press instead. */
@Composable
fun Modifier.appClickable(
    enabled: Boolean = true,
    pressScale: Float = PressScaleFace,
    interactionSource: MutableInteractionSource? = null,
    stickerPress: Boolean = false,
    onClick: () -> Unit,
): Modifier {
    // The sticker path ignores pressScale.
    if (stickerPress) {
        return stickerBoingClickable(
            enabled = enabled,
            interactionSource = interactionSource,
            onClick = onClick,
        )
    }
    // The remembered fallback keeps the pressed state stable across recompositions when the caller
    // passes no source.
    val fallbackSource = remember { MutableInteractionSource() }
    val source = interactionSource ?: fallbackSource
    // Pressed turns true from the press interactions that the clickable below emits on the same
    // source.
    val pressed by source.collectIsPressedAsState()
    val reducedMotion = LocalReducedMotion.current
    // The target is pressScale only when the element is both pressed and enabled, so a disabled
    // element stays at 1f.
    val scale = animateFloatAsState(
        targetValue = if (pressed && enabled) pressScale else 1f,
        animationSpec = AppMotion.spec(reducedMotion, AppMotion.spatialFast()),
        label = "pressScale",
    )
    // With indication set to null there is no ripple, so the scale is the only visual feedback.
    return pressScaleLayer(scale).clickable(
        interactionSource = source,
        indication = null,
        enabled = enabled,
        onClick = onClick,
    )
}

/**
 * Release-based press visuals and click handling.
 *
 * The action fires on the UP event, unless the pointer moved beyond the touch slop
 * while pressed.
 */
@Composable
fun Modifier.appReleaseClickable(
    pressScale: Float = PressScaleFace,
    onClick: () -> Unit,
): Modifier {
    var pressed by remember { mutableStateOf(false) }
    // pointerInput(Unit) is never restarted, so it reads the newest onClick through this updated
    // state.
    val latestOnClick by rememberUpdatedState(onClick)
    val reducedMotion = LocalReducedMotion.current
    val scale = animateFloatAsState(
        targetValue = if (pressed) pressScale else 1f,
        animationSpec = AppMotion.spec(reducedMotion, AppMotion.spatialFast()),
        label = "pressScale",
    )
    return pressScaleLayer(scale)
        .semantics(mergeDescendants = false) {
            this.role = Role.Button
            onClick {
                latestOnClick()
                true
            }
        }
        .pointerInput(Unit) {
            awaitEachGesture {
                // With requireUnconsumed set to false, the press still shows when a child has
                // already consumed the down event.
                val down = awaitFirstDown(requireUnconsumed = false)
                pressed = true
                var moved = false
                try {
                    while (true) {
                        val event = awaitPointerEvent()
                        // If the tracked pointer is missing from an event, the loop ends just as
                        // it does on release.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        val distance = (change.position - down.position).getDistance()
                        // Once the pointer passes the slop, moved stays true even if it returns;
                        // for example, with an 8px slop, a 10px drag and then a return gives no
                        // click.
                        if (distance > viewConfiguration.touchSlop) {
                            moved = true
                        }
                        if (!change.pressed) break
                    }
                } finally {
                    // Resets pressed even when the gesture coroutine is cancelled, and in that
                    // case the click below is not reached.
                    pressed = false
                }
                if (!moved) {
                    latestOnClick()
                }
            }
        }
}

/** Combined-click variant that also supports long-press actions. */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun Modifier.appCombinedClickable(
    enabled: Boolean = true,
    pressScale: Float = PressScaleFace,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
): Modifier {
    // Always uses its own source; callers cannot share one.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val reducedMotion = LocalReducedMotion.current
    val scale = animateFloatAsState(
        targetValue = if (pressed && enabled) pressScale else 1f,
        animationSpec = AppMotion.spec(reducedMotion, AppMotion.spatialFast()),
        label = "pressScale",
    )
    // Clicks and long presses are both handled here; with a null onLongClick, only clicks fire.
    return pressScaleLayer(scale).combinedClickable(
        interactionSource = source,
        indication = null,
        enabled = enabled,
        onLongClick = onLongClick,
        onClick = onClick,
    )
}

/**
 * Stores the gesture phase as a StickerPress ordinal (Idle, Down, Boing) and reuses one 0..1
 * Animatable for every phase.
 */
@Composable
private fun Modifier.stickerBoingClickable(
    enabled: Boolean,
    interactionSource: MutableInteractionSource?,
    onClick: () -> Unit,
): Modifier {
    val fallbackSource = remember { MutableInteractionSource() }
    val source = interactionSource ?: fallbackSource
    val pressed by source.collectIsPressedAsState()
    val reducedMotion = LocalReducedMotion.current
    val animation = remember { Animatable(0f) }
    var gesture by remember { mutableIntStateOf(StickerPress.Idle.ordinal) }
    // True while a click sequence is running; it blocks repeated clicks and stops the effect below
    // from starting a second boing.
    var selecting by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    // A change to any key cancels the running block and restarts it, which interrupts any
    // animation in progress.
    LaunchedEffect(pressed, enabled, reducedMotion) {
        if (!enabled) {
            animation.snapTo(0f)
            gesture = StickerPress.Idle.ordinal
            return@LaunchedEffect
        }
        // Reduced motion snaps straight to the end states and does not animate.
        if (reducedMotion) {
            if (pressed) {
                animation.snapTo(1f)
                gesture = StickerPress.Down.ordinal
            } else {
                animation.snapTo(0f)
                gesture = StickerPress.Idle.ordinal
            }
            return@LaunchedEffect
        }
        if (pressed) {
            gesture = StickerPress.Down.ordinal
            animation.snapTo(0f)
            animation.animateTo(1f, AppMotion.pressDown())
        } else if (gesture != StickerPress.Idle.ordinal && !selecting) {
            gesture = StickerPress.Boing.ordinal
            animation.snapTo(0f)
            animation.animateTo(1f, AppMotion.boingClock())
            gesture = StickerPress.Idle.ordinal
        }
    }

    // Idle adds no layer, so the content is drawn untouched.
    val motionModifier = if (gesture == StickerPress.Idle.ordinal) {
        Modifier
    } else {
        // Reading animation.value inside the layer block updates the layer as the progress
        // changes, without recomposing.
        Modifier.graphicsLayer {
            val progress = animation.value
            if (gesture == StickerPress.Down.ordinal) {
                val scale = AppMotion.stickerPressScale(progress)
                scaleX = scale
                scaleY = scale
                rotationZ = AppMotion.stickerPressRotation(progress)
            } else {
                val scale = AppMotion.boingScale(progress)
                scaleX = scale
                scaleY = scale
                rotationZ = AppMotion.boingRotation(progress)
            }
        }
    }

    return this
        .then(motionModifier)
        .clickable(
            interactionSource = source,
            indication = null,
            enabled = enabled,
            onClick = {
                if (reducedMotion) {
                    onClick()
                } else if (!selecting) {
                    // Set before the launch so that a second click is ignored until the finally
                    // block clears it.
                    selecting = true
                    coroutineScope.launch {
                        try {
                            // A fast tap can end before the Down phase has played, so it is played
                            // first and the boing starts from a full press.
                            if (gesture != StickerPress.Down.ordinal) {
                                gesture = StickerPress.Down.ordinal
                                animation.snapTo(0f)
                                animation.animateTo(1f, AppMotion.pressDown())
                            }
                            gesture = StickerPress.Boing.ordinal
                            animation.snapTo(0f)
                            // Launched as a child so that the delay counts down while the boing
                            // runs.
                            val wind = launch {
                                animation.animateTo(1f, AppMotion.boingClock())
                            }
                            // Invoke the click partway through the boing, then wait for it to finish.
                            delay(220)
                            // If the boing is shorter than the delay, onClick runs after it ends
                            // and join returns at once.
                            onClick()
                            wind.join()
                        } finally {
                            // Runs even if onClick throws or the scope is cancelled, so the
                            // sticker never stays stuck in a phase.
                            gesture = StickerPress.Idle.ordinal
                            selecting = false
                        }
                    }
                }
            },
        )
}

/**
 * Scales only the drawing, so layout size and hit area stay the same; a value of exactly 1f draws
 * without any transform.
 */
fun Modifier.pressScaleLayer(scale: State<Float>): Modifier = drawWithContent {
    val value = scale.value
    if (value == 1f) {
        drawContent()
    } else {
        val pivot = center
        val drawContext = this.drawContext
        // The size is saved and restored together with the canvas, so the scale does not carry
        // over into later drawing.
        val restoredSize = drawContext.size
        drawContext.canvas.save()
        try {
            drawContext.transform.scale(scaleX = value, scaleY = value, pivot = pivot)
            drawContent()
        } finally {
            drawContext.canvas.restore()
            drawContext.size = restoredSize
        }
    }
}
