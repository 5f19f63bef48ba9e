/*
 * Draws a dark capsule toast at the bottom of a Box and animates it in and out, keeping the last
 * text and action label visible while it leaves. Whenever a non-blank message arrives, the text,
 * action label and action tag are copied into remembered state. A LaunchedEffect keyed on presence
 * and reduced motion then drives a phase value and one Animatable progress that runs from 0 to 1.
 * The graphicsLayer blocks read phase and progress when drawing, so each animation frame updates
 * the layer. ToastActionChip renders the optional action button inside the capsule.
 */
package com.cyvador.bubbook.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.components.sketch.hardShadowCapsule
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.AppSize
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion

/**
 * Toast 锚定到容器底部 + navigationBars inset。
 */
@Composable
fun BoxScope.AppOverlayToast(
    message: String?,
    modifier: Modifier = Modifier,
    tag: String? = null,
    /** Optional one-line inline action displayed inside the toast capsule. */
    actionLabel: String? = null,
    actionTag: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // Palette for the capsule and text; inside the second graphicsLayer block a local p shadows it
    // with the progress value.
    val p = LocalAppPalette.current

    // 退出期需要稳定的文字快照，不能随着退出一起消失。
    val lastMessage = remember { mutableStateOf<String?>(null) }
    val lastActionLabel = remember { mutableStateOf<String?>(null) }
    val lastActionTag = remember { mutableStateOf<String?>(null) }
    if (!message.isNullOrBlank()) {
        lastMessage.value = message
        // The label is kept only when it is non-blank and a callback exists, so "Undo" with a null
        // onAction stores null and no chip appears.
        lastActionLabel.value = actionLabel?.takeIf { it.isNotBlank() && onAction != null }
        // The tag is tied to the label so a test tag never outlives the chip it names.
        lastActionTag.value = if (lastActionLabel.value != null) actionTag else null
    }
    // 动效阶段：出现时播放进入动画，消失时播放退出动画。
    val isPresent = !message.isNullOrBlank()
    val reducedMotion = LocalReducedMotion.current
    // The initial phase is computed only on first composition, and the effect changes it
    // afterwards. Starting in Enter with progress at 0 keeps the toast from showing one full-size
    // frame before the effect runs.
    val phase = remember {
        mutableStateOf(
            when {
                !isPresent -> ToastPhase.Gone
                reducedMotion -> ToastPhase.Rest
                else -> ToastPhase.Enter
            },
        )
    }
    // Progress for enter and exit animation phases.
    val progress = remember { Animatable(if (phase.value == ToastPhase.Enter) 0f else 1f) }

    // A change of either key cancels any running animation and restarts the effect. A new message
    // arriving while one is already shown leaves isPresent true, so the text just swaps without
    // replaying the entrance.
    LaunchedEffect(isPresent, reducedMotion) {
        if (isPresent) {
            if (reducedMotion) {
                progress.snapTo(1f)
                phase.value = ToastPhase.Rest
            } else {
                phase.value = ToastPhase.Enter
                // Snapping to 0 first makes a re-entry that interrupts an exit always replay the
                // entrance from its start.
                progress.snapTo(0f)
                progress.animateTo(1f, AppMotion.toastIn())
                phase.value = ToastPhase.Rest
            }
        } else {
            // An exit is played only if something was shown, so a first composition with a null
            // message goes straight to Gone.
            val shouldExit = !reducedMotion && lastMessage.value != null
            if (shouldExit) {
                phase.value = ToastPhase.Exit
                // The exit reuses the same progress, reset to 0 and animated up to 1, so the exit
                // functions also receive a rising value.
                progress.snapTo(0f)
                progress.animateTo(1f, AppMotion.toastOut())
            }
            // Reset all toast state.
            lastMessage.value = null
            lastActionLabel.value = null
            lastActionTag.value = null
            // When no exit ran, progress is set to 1, the same value a finished exit leaves
            // behind.
            if (!shouldExit) progress.snapTo(1f)
            phase.value = ToastPhase.Gone
        }
    }

    val visibleText = lastMessage.value
    val visibleActionLabel = lastActionLabel.value
    // During an exit, message is already null, but the cached snapshot keeps the text on screen
    // until the phase reaches Gone.
    if (visibleText != null && phase.value != ToastPhase.Gone) {
        // This rechecks the current onAction, so the chip disappears if the callback is removed
        // during the exit.
        val hasAction = visibleActionLabel != null && onAction != null
        // The bottom gap clears the tab bar height plus 22dp, on top of the navigation bar inset.
        val toastBottomPad = AppSize.tabBar + 22.dp
        Row(
            modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(start = 24.dp, end = 24.dp, bottom = toastBottomPad)
                .graphicsLayer {
                    // Rest holds a fixed -1 degree tilt. Rotation sits in its own layer so it
                    // pivots on the default centre, while the next layer scales and moves about
                    // the left edge.
                    rotationZ = when (phase.value) {
                        ToastPhase.Enter -> AppMotion.toastEnterRotation(progress.value)
                        ToastPhase.Exit -> AppMotion.toastExitRotation(progress.value)
                        else -> -1f
                    }
                }
                .graphicsLayer {
                    val p = progress.value
                    when (phase.value) {
                        ToastPhase.Enter -> {
                            // The origin is the left edge at mid-height, so scaling grows or
                            // shrinks the capsule from its left side.
                            transformOrigin = TransformOrigin(0f, 0.5f)
                            alpha = AppMotion.toastEnterAlpha(p)
                            translationX = AppMotion.toastEnterTranslationXDp(p).dp.toPx()
                            translationY = AppMotion.toastEnterTranslationYDp(p).dp.toPx()
                            scaleX = AppMotion.toastEnterScaleX(p)
                            scaleY = AppMotion.toastEnterScaleY(p)
                        }
                        ToastPhase.Exit -> {
                            transformOrigin = TransformOrigin(0f, 0.5f)
                            // Only the exit alpha is clamped to 0..1; the enter alpha is used
                            // exactly as returned.
                            alpha = AppMotion.toastExitAlpha(p).coerceIn(0f, 1f)
                            translationX = AppMotion.toastExitTranslationXDp(p).dp.toPx()
                            translationY = AppMotion.toastExitTranslationYDp(p).dp.toPx()
                        }
                        else -> Unit
                    }
                }
                .then(if (tag != null) Modifier.testTag(tag) else Modifier)
                .background(p.ink, RoundedCornerShape(10.dp))
                .padding(
                    start = if (hasAction) 16.dp else 18.dp,
                    top = if (hasAction) 6.dp else 10.dp,
                    end = if (hasAction) 6.dp else 18.dp,
                    bottom = if (hasAction) 6.dp else 10.dp,
                ),
            horizontalArrangement = Arrangement.spacedBy(if (hasAction) 12.dp else 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text uses the background colour on an ink capsule, giving an inverted look. It
            // has no line limit, so long messages wrap.
            Text(
                text = visibleText,
                color = p.bg,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 18.sp,
            )
            if (visibleActionLabel != null && onAction != null) {
                ToastActionChip(
                    label = visibleActionLabel,
                    tag = lastActionTag.value,
                    onClick = onAction,
                )
            }
        }
    }
}

/**
 * An accent capsule button with a hard shadow and a 1.2 degree tilt. It passes pressedScale 0.92
 * to appClickable and shows its label on one line, ellipsized at the chip width.
 */
@Composable
private fun ToastActionChip(
    label: String,
    tag: String?,
    onClick: () -> Unit,
) {
    val p = LocalAppPalette.current
    // The rotation layer comes first, so the click area, shadow capsule and padding all rotate
    // together.
    Box(
        modifier = Modifier
            .graphicsLayer { rotationZ = 1.2f }
            .height(30.dp)
            .appClickable(
                pressScale = 0.92f,
                onClick = onClick,
            )
            .then(if (tag != null) Modifier.testTag(tag) else Modifier)
            .hardShadowCapsule(
                fill = p.accent,
                rim = p.hardShadow,
                shadow = p.hardShadow,
                offset = 2.dp,
                rimWidth = 1.4.dp,
            )
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The line height matches the font size, and softWrap is off, so the label stays on one
        // line inside the 30dp chip.
        Text(
            text = label,
            color = p.onAccent,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 14.sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}
