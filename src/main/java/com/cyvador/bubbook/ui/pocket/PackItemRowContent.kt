/*
 * Draws one packing-list row: a check control that toggles the item, then its name filling the
 * remaining width. All inputs are fixed at construction and read by invoke, so a fresh instance is
 * needed whenever the item or drag state changes.
 */
package com.cyvador.bubbook.ui.pocket

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.data.pack.PackItemEntity
import com.cyvador.bubbook.ui.components.sketch.SketchCheck
import com.cyvador.bubbook.ui.components.sketch.paperRule
import com.cyvador.bubbook.ui.theme.AppPalette

/**
 * Whoever builds this supplies the drag modifier and the toggle action; this class only applies
 * them.
 */
class PackItemRowContent(
  private val dragging: Boolean,
  private val palette: AppPalette,
  private val dragHandle: Modifier,
  private val item: PackItemEntity,
  private val onToggle: () -> Unit,
  private val checkDesc: String,
) {
  @Composable
  operator fun invoke() {
    // Because dragHandle comes before padding, it covers the whole row, side padding included;
    // dragging swaps the background to palette.surface, and tags follow the item id, e.g. id 7
    // gives "item_pack_7".
    Row(
      Modifier
        .fillMaxWidth()
        .heightIn(min = 52.dp)
        .background(if (dragging) palette.surface else palette.bg)
        .paperRule(palette.line)
        .then(dragHandle)
        .padding(horizontal = 22.dp)
        .testTag("item_pack_${item.id}"),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      // The checked value passed to the callback is ignored; tapping just toggles the item.
      SketchCheck(item.checked, { onToggle() }, "action_pack_toggle_${item.id}", checkDesc)
      // Weight 1f gives the name all width left after the check and 4dp gap; the row's 52dp
      // minimum lets taller names grow it.
      Box(Modifier.weight(1f).padding(vertical = 8.dp), contentAlignment = Alignment.TopStart) {
        PackItemName(item, 2)
      }
    }
  }
}
