/*
 * Builds hand-drawn paper dialogs and bottom sheets in Compose. SketchDialogCard and
 * SketchNoteSurface draw a sketch-style card with a strip of tape over its top edge, and
 * SketchDialogWindow hosts such content in a full-screen platform Dialog. PlainDialogWindow turns
 * off that window's own dim and animations, so a single progress Animatable drives the scrim alpha
 * and the content's fade and scale. SketchSheet stays composed while its progress animates out,
 * and only then drops its Dialog. The same progress slides SketchSheetPanel up and draws its top
 * rule through sheetRuleDraw, and taps on the panel or card are swallowed so they never reach the
 * dismissing scrim.
 */
package com.cyvador.bubbook.ui.components.sketch

import android.view.WindowManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion

/**
 * Lays out the title, an optional message, optional custom content and a right-aligned action row
 * on a card tilted by -1 degree, with the tape and an optional decoration layered on top.
 */
@Composable
fun SketchDialogCard(
    title: String,
    modifier: Modifier = Modifier,
    message: String? = null,
    scrollable: Boolean = false,
    decoration: (@Composable BoxScope.() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val palette = LocalAppPalette.current
    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    // Cap used only when scrollable, leaving 72dp of screen height free; for example, an
    // 800dp-tall screen gives a card of at most 728dp.
    val maxCardHeight = (screenHeightDp - 72).dp
    // The rotation is on the outer Box, so the card, the tape and the decoration all tilt
    // together.
    Box(modifier = modifier.graphicsLayer { rotationZ = -1f }) {
        // heightIn is applied only when scrollable; this bounded height is what lets the message's
        // weight below limit its size.
        Column(
            modifier = Modifier
                .then(if (scrollable) Modifier.heightIn(max = maxCardHeight) else Modifier)
                .sketchCard(
                    fillColor = palette.surface,
                    strokeColor = palette.ink,
                    wobble = 8.dp,
                    seed = 83,
                )
                .padding(start = 22.dp, end = 22.dp, top = 26.dp, bottom = 12.dp),
        ) {
            Text(
                text = title,
                color = palette.ink,
                fontSize = 19.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 19.sp,
            )
            // When scrollable, weight(1f, fill = false) lets the message take at most the height
            // left after the title, content and actions, and it scrolls past that; the testTag
            // exists only in that mode.
            if (message != null) {
                Text(
                    text = message,
                    color = palette.ink2,
                    fontSize = 15.sp,
                    lineHeight = 1.6.em,
                    modifier = Modifier
                        // Leave room for the decoration in the top-right corner.
                        .padding(top = 8.dp, end = if (decoration == null) 0.dp else 40.dp)
                        .then(
                            if (scrollable) Modifier
                                .weight(1f, fill = false)
                                .verticalScroll(rememberScrollState())
                                .testTag("dialog_message")
                            else Modifier
                        ),
                )
            }
            // Invoked with the Column as receiver, so callers can use ColumnScope modifiers such
            // as weight.
            content?.invoke(this)
            Row(
                horizontalArrangement = Arrangement.spacedBy(18.dp, Alignment.End),
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp),
                content = actions,
            )
        }
        // Drawn after the Column inside the Box, so it sits above the card; a -11dp offset on a
        // 22dp-high strip centres it on the card's top edge.
        Tape(
            color = tapeColor(TapeTone.Mustard),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (-11).dp)
                .size(width = 80.dp, height = 22.dp)
                .graphicsLayer { rotationZ = -3f },
        )
        // Invoked last with BoxScope as receiver, so it paints over the card and can align itself;
        // the message keeps 40dp of end padding free for it.
        decoration?.invoke(this)
    }
}

/**
 * Same card, seed and tape as SketchDialogCard, but with no tilt, height cap, message or actions;
 * it fills the width and has 16dp of bottom padding.
 */
@Composable
fun SketchNoteSurface(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val palette = LocalAppPalette.current
    Box(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .sketchCard(
                    fillColor = palette.surface,
                    strokeColor = palette.ink,
                    wobble = 8.dp,
                    seed = 83,
                )
                .padding(start = 22.dp, end = 22.dp, top = 26.dp, bottom = 16.dp),
        ) {
            content()
        }
        Tape(
            color = tapeColor(TapeTone.Mustard),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (-11).dp)
                .size(width = 80.dp, height = 22.dp)
                .graphicsLayer { rotationZ = -3f },
        )
    }
}

/**
 * Shows content centred over an animated scrim in a full-screen Dialog; a tap on the scrim or a
 * platform dismiss both call onDismissRequest.
 */
@Composable
fun SketchDialogWindow(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 30.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    val palette = LocalAppPalette.current
    val reducedMotion = LocalReducedMotion.current
    // Starts at 1 under reduced motion, so the first frame is already fully shown with no fade.
    val progress = remember { Animatable(if (reducedMotion) 1f else 0f) }

    // Keyed on reducedMotion: if it turns on during the enter animation, the effect restarts and
    // snaps to fully shown.
    LaunchedEffect(reducedMotion) {
        if (reducedMotion) {
            progress.snapTo(1f)
        } else {
            progress.animateTo(
                targetValue = 1f,
                animationSpec = AppMotion.spatialDefault(),
            )
        }
    }

    // Outside-click dismissal is off because the full-screen scrim Box handles those taps itself;
    // usePlatformDefaultWidth = false lets that Box fill the screen.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Must run inside the Dialog content so its LocalView belongs to the dialog window.
        PlainDialogWindow()
        val scrimInteractionSource = remember { MutableInteractionSource() }
        // imePadding comes after the scrim drawing and click handling, so the scrim still covers
        // the whole screen while the content centres in the space above the keyboard.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .drawBehind {
                    // Scales the palette's own scrim alpha; for example, a scrim alpha of 0.5 at
                    // progress 0.4 draws at 0.2. progress is read in the draw phase, so animating
                    // only redraws.
                    drawRect(palette.scrim.copy(alpha = palette.scrim.alpha * progress.value))
                }
                .clickable(
                    interactionSource = scrimInteractionSource,
                    indication = null,
                    onClick = onDismissRequest,
                )
                .imePadding()
                .padding(horizontal = horizontalPadding),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        alpha = progress.value
                        // Grows from 0.96 at progress 0 to 1.0 at progress 1; at progress 0.5 the
                        // scale is 0.98.
                        val scale = 0.96f + progress.value * 0.04f
                        scaleX = scale
                        scaleY = scale
                    }
                    // Keep taps on the content from reaching the dismissing scrim.
                    .pointerInput(Unit) { detectTapGestures { } },
                contentAlignment = Alignment.Center,
            ) {
                content()
            }
        }
    }
}

/**
 * Reconfigures the hosting dialog window after every successful composition. The cast needs
 * view.parent to be a DialogWindowProvider, so outside a Dialog's content it throws
 * ClassCastException.
 */
@Composable
internal fun PlainDialogWindow() {
    val view = LocalView.current
    SideEffect {
        val window = (view.parent as DialogWindowProvider).window
        // Zero dim and no window animations, so only the Compose-drawn scrim and the progress
        // animation are visible.
        window.setDimAmount(0f)
        window.setWindowAnimations(0)
        // Resize mode makes the window shrink for the keyboard, alongside the imePadding in the
        // content.
        @Suppress("DEPRECATION")
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
}

/**
 * Bottom-sheet body: a rounded top, a hand-drawn rule along the top edge, a drag handle, an
 * optional highlighted title row and the content, padded above the navigation bar and keyboard.
 */
@Composable
fun SketchSheetPanel(
    title: String?,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
    centered: Boolean = false,
    ruleProgress: Animatable<Float, AnimationVector1D>? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val palette = LocalAppPalette.current
    val ruleColor = palette.ink.copy(alpha = 0.75f)
    // Without a progress the rule is drawn static; with one it is drawn through sheetRuleDraw at
    // that progress. Both use seed 13 and a 20dp inset.
    val ruleModifier = if (ruleProgress == null) {
        Modifier.wobbleTopRule(color = ruleColor, seed = 13, inset = 20.dp)
    } else {
        Modifier.sheetRuleDraw(progress = ruleProgress, color = ruleColor)
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = palette.bg,
                shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
            )
            .then(ruleModifier)
            .padding(start = 22.dp, end = 22.dp, top = 10.dp, bottom = 28.dp)
            .navigationBarsPadding()
            .imePadding(),
    ) {
        // The 40 by 4dp drag-handle bar.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(bottom = 10.dp)
                .size(width = 40.dp, height = 4.dp)
                .background(palette.ink3.copy(alpha = 0.6f), RoundedCornerShape(2.dp)),
        )
        if (title != null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = if (centered) Arrangement.Center else Arrangement.SpaceBetween,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp, bottom = 14.dp),
            ) {
                Text(
                    text = title,
                    color = palette.ink,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 19.sp,
                    modifier = Modifier.highlighter(
                        color = palette.mustard.copy(alpha = 0.6f),
                    ),
                )
                // trailing is never shown when centered, even if it is supplied.
                if (!centered) trailing?.invoke()
            }
        }
        content()
    }
}

/**
 * Draws the 20dp-inset wobbly top rule from a cached path, stroked up to the given progress.
 */
@Composable
private fun Modifier.sheetRuleDraw(
    progress: Animatable<Float, AnimationVector1D>,
    color: Color,
): Modifier {
    val density = LocalDensity.current
    // Keyed on density, so the dp-to-px values inside are rebuilt when density changes.
    val cache = remember(density) {
        StrokePathCache { size ->
            val insetPx = density.run { 20.dp.toPx() }
            // For example, a 400px-wide panel at density 2 gives a 40px inset and a 320px-wide
            // line, which is then shifted 40px right.
            val width = size.width - 2 * insetPx
            val baseline = wobbleLinePath(
                width = width,
                seed = 13,
                amplitudePx = with(density) { 1.dp.toPx() },
                wavelengthPx = with(density) { 32.dp.toPx() },
            )
            Path().apply {
                addPath(baseline, offset = Offset(insetPx, 0f))
            }
        }
    }
    return drawBehind {
        // The current draw size is passed to the cache before each stroke, so the path is built
        // for the panel's actual width.
        cache.sync(size)
        // progress.value is read during drawing, so the animation redraws the rule without
        // recomposing.
        drawCachedStroke(
            cache = cache,
            progress = progress.value,
            color = color,
            stroke = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round),
        )
    }
}

/**
 * Animated bottom sheet that stays composed through its exit animation; visible drives it in and
 * out, and onDismissRequest only asks the caller to hide it.
 */
@Composable
fun SketchSheet(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    testTag: String,
    title: String?,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
    centered: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val reducedMotion = LocalReducedMotion.current
    // Starts equal to visible, so a sheet that is visible on first composition appears at once and
    // animates up from progress 0.
    var isPresent by remember { mutableStateOf(visible) }
    val progress = remember { Animatable(0f) }

    // A change to either key cancels the running effect. If visible turns true again during the
    // exit, the cancelled coroutine never reaches isPresent = false, and the new run animates back
    // to 1.
    LaunchedEffect(visible, reducedMotion) {
        if (visible) {
            isPresent = true
            if (reducedMotion) {
                progress.snapTo(1f)
            } else {
                progress.animateTo(1f, AppMotion.addSheet())
            }
        } else if (isPresent) {
            // Stay in composition until the exit animation has finished.
            if (reducedMotion) {
                progress.snapTo(0f)
            } else {
                progress.animateTo(0f, AppMotion.spatialDefault())
            }
            isPresent = false
        }
    }
    // Returning early removes the Dialog from composition only after the exit animation has
    // finished.
    if (!isPresent) return
    val palette = LocalAppPalette.current
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        PlainDialogWindow()
        Box(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .drawBehind {
                        // Same progress-scaled scrim as SketchDialogWindow.
                        drawRect(palette.scrim.copy(alpha = palette.scrim.alpha * progress.value))
                    }
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onDismissRequest,
                    ),
            )
            SketchSheetPanel(
                title = title,
                trailing = trailing,
                centered = centered,
                ruleProgress = progress,
                modifier = modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .testTag(testTag)
                    .graphicsLayer {
                        // Pushes the panel down by its own height times the remaining progress;
                        // for example, a height of 600px at progress 0.25 gives 450px.
                        translationY = size.height * (1f - progress.value)
                    }
                    .pointerInput(Unit) { detectTapGestures { } },
                content = content,
            )
        }
    }
}
