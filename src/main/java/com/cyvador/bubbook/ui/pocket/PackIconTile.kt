/*
 * Draws one square sticker tile per glyph in a lazy grid cell and reports taps through onPick with
 * that glyph. The whole glyph list is held, and each call resolves its glyph by index.
 */
package com.cyvador.bubbook.ui.pocket

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.components.sketch.StickerState
import com.cyvador.bubbook.ui.components.sketch.StickerTile

@Composable
internal fun PackIconTile(
    items: List<String>,
    index: Int,
    key: String,
    current: String?,
    onPick: (String?) -> Unit,
) {
    val glyph = key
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
        seed = index,
        onClick = { onPick(glyph) },
        testTag = "action_pack_icon_pick_$glyph",
        icon = { _ ->
            PackGlyph(
                icon = glyph,
                size = 36.dp,
            )
        },
    )
}
