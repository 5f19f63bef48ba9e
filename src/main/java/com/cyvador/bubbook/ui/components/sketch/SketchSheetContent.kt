/*
 * Draws a bottom sheet over a full-screen scrim, both driven by one shared `progress` animation
 * that runs from 0 (hidden) to 1 (fully shown). `invoke` first emits `PlainDialogWindow`, then
 * stacks the scrim and the sheet panel in one box. The scrim fades with `progress` and dismisses
 * on tap. The panel slides up with `progress` and consumes its own taps.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag

import com.cyvador.bubbook.ui.theme.AppPalette

internal class SketchSheetContent(
    private val palette: AppPalette,
    private val progress: Animatable<Float, AnimationVector1D>,
    private val onDismissRequest: () -> Unit,
    private val modifier: Modifier,
    private val testTag: String,
    private val title: String,
    private val titleAction: @Composable () -> Unit,
    private val centerTitle: Boolean,
    private val content: @Composable ColumnScope.() -> Unit,
) {
    @Composable
    operator fun invoke() {
        PlainDialogWindow()
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Scrim fading in with the sheet; tapping it dismisses the sheet.
            Box(
                Modifier
                    .fillMaxSize()
                    .drawBehind {
                        // Scales the palette's own alpha rather than replacing it, so a scrim
                        // alpha of 0.6 at progress 0.5 draws at 0.3; reading `progress.value`
                        // inside `drawBehind` redraws each frame without recomposing.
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
                modifier = modifier
                    .align(Alignment.BottomCenter)
                    .graphicsLayer { translationY = (1f - progress.value) * size.height }
                    .testTag(testTag)
                    .pointerInput(Unit, SketchSheetTapHandler),
                trailing = titleAction,
                centered = centerTitle,
                content = content,
            )
        }
    }
}
