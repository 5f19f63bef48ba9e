/*
 * Draws one square sticker tile per glyph in a lazy grid cell and reports taps through onPick with
 * that glyph. The whole glyph list is held, and each call resolves its glyph by index.
 */
package com.cyvador.bubbook.ui.pocket

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.components.sketch.StickerState
import com.cyvador.bubbook.ui.components.sketch.StickerTile

internal class PackIconGridIndexedItem(
    private val items: List<String>,
    private val current: String,
    private val onPick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        scope.run {
            val glyph = items[index]
            // Plain string equality decides the highlight, so if glyphs repeat, every tile equal
            // to current shows as live.
            val state = if (glyph == current) StickerState.Live else StickerState.Normal
            val tileModifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
            // The tap lambda captures this cell's glyph, and the test tag embeds it, so tags stay
            // unique only while glyphs do.
            StickerTile(
                "",
                modifier = tileModifier,
                state = state,
                rotationSeed = index,
                onClick = { onPick(glyph) },
                testTag = "action_pack_icon_pick_$glyph",
            ) {
                PackGlyph(
                    glyph = glyph,
                    size = 36.dp,
                )
            }
        }
    }
}
