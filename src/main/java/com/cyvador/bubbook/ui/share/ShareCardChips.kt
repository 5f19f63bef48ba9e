/*
 * Renders the share card's option chips inside a FlowRow: a caption chip always, and a photo chip
 * only when photos are supported and the name is shown. Selection and labels come from
 * ShareCardState, and taps go to the callbacks given at construction.
 */
package com.cyvador.bubbook.ui.share

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.SketchChip

internal class ShareCardChips(
    private val state: ShareCardState,
    private val onOpenCaptionDialog: () -> Unit,
    private val supportsPhoto: Boolean,
    private val onTapPhoto: () -> Unit,
) {
    @OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
    @Composable
    operator fun FlowRowScope.invoke() {
        SketchChip(
            text = stringResource(R.string.share_chip_caption),
            selected = state.caption.isNotBlank(),
            onClick = onOpenCaptionDialog,
            testTag = "chip_share_caption",
        )
        // Hiding the name also removes the photo chip, even if a photo is already set.
        if (supportsPhoto && !state.hideName) {
            SketchChip(
                text = stringResource(
                    if (state.photo != null) R.string.share_chip_change_photo
                    else R.string.share_chip_add_photo,
                ),
                selected = state.photo != null,
                onClick = onTapPhoto,
                testTag = "chip_share_photo",
            )
        }
    }
}
