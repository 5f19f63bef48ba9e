/*
 * Draws one font card per grid index just as FontPickerCardItem does, taking the card from items,
 * its tape index from cards and its badge from fontBadge; only the way constructor values are held
 * differs.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.cyvador.bubbook.data.datastore.AppFontId

class FontPickerCardItemAlt(
    items: List<FontCardInfo>,
    cards: List<FontCardInfo>,
    previewing: AppFontId,
    active: AppFontId,
    isMember: Boolean,
    downloaded: Set<AppFontId>,
    downloading: FontDownloadProgress?,
    onPreview: (AppFontId) -> Unit
) : @Composable LazyGridItemScope.(index: Int) -> Unit {
    /**
     * Each plain constructor parameter is copied into a same-named private property, since invoke
     * runs later and can only read properties, not parameters.
     */
    private val items = items
    private val cards = cards
    private val previewing = previewing
    private val active = active
    private val isMember = isMember
    private val downloaded = downloaded
    private val downloading = downloading
    private val onPreview = onPreview

    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val card = items[index]
        // The click lambda is remembered per onPreview and card, so it is rebuilt when either
        // changes.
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
