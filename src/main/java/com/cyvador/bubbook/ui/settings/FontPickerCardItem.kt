/*
 * Draws one font card per grid index: the card comes from items, its tape position from where it
 * sits in cards, and its badge from fontBadge using the active font, membership, downloads and
 * progress; a tap reports the card id to onPreview.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.cyvador.bubbook.data.datastore.AppFontId

class FontPickerCardItem(
    private val items: List<FontCardInfo>,
    private val cards: List<FontCardInfo>,
    private val previewing: AppFontId,
    private val active: AppFontId,
    private val isMember: Boolean,
    private val downloaded: Set<AppFontId>,
    private val downloading: FontDownloadProgress?,
    private val onPreview: (AppFontId) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val card = items[index]
        // indexOf matches by equals, so a card at cards[3] gets tapeIndex 3 and a card absent from
        // cards gets -1.
        FontCard(
            card = card,
            tapeIndex = cards.indexOf(card),
            isPreviewing = card.id == previewing,
            badge = fontBadge(
                id = card.id,
                active = active,
                isMember = isMember,
                downloaded = downloaded,
                sizeBytes = card.sizeBytes,
                downloading = downloading,
            ),
            onClick = remember(onPreview, card) { { onPreview(card.id) } },
        )
    }
}
