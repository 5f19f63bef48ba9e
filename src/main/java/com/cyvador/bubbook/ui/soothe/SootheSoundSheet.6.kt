/*
 * Renders the soothe sheet's now-playing card and picks one of three layouts from the second track
 * and the slot flag. A full mix shows two volume rows, each with a remove button that reports its
 * own track id. A lone track with an open slot shows its volume row plus a slot row; otherwise a
 * single tappable row appears. The card keeps no state: values come in as parameters and every
 * change leaves through the callbacks.
 */
package com.cyvador.bubbook.ui.soothe

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion

// Draws the "now playing" card with its one or two track rows and their volume sliders.
@Composable
private fun SootheNowCard(
  firstId: String,
  firstTitle: String,
  secondId: String?,
  secondTitle: String?,
  hasSlot: Boolean,
  isActive: Boolean,
  primaryVolume: Float,
  mixVolume: Float,
  onSingleTap: () -> Unit,
  onSlotTap: () -> Unit,
  onPrimaryVolumeChange: (Float) -> Unit,
  onMixVolumeChange: (Float) -> Unit,
  onRemove: (String) -> Unit,
) {
  val palette = LocalAppPalette.current
  // Read here so the size animation below can follow the reduced-motion setting.
  val reducedMotion = LocalReducedMotion.current
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 2.dp, bottom = 12.dp)
      .testTag("card_soothe_now")
      .sketchCard(
        fill = palette.surface,
        ink = palette.ink,
        corner = 10.dp,
        seed = 131,
      )
      // 第二轨加入/移除时卡片连带展开收拢，不硬跳。
      .animateContentSize(AppMotion.spec(reducedMotion, AppMotion.effectsDefault()))
      .padding(start = 12.dp, top = 2.dp, end = 2.dp, bottom = 2.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Both id and title must be non-null; with secondId = "a" but secondTitle = null, the card
    // falls through to the slot or single layout.
    if (secondId != null && secondTitle != null) {
      SootheNowVolumeLine(
        firstId,
        firstTitle,
        primaryVolume,
        onPrimaryVolumeChange,
        "slider_soothe_volume_primary",
      ) {
        // The remove label is formatted with this row's title, and the callback passes firstId so
        // the caller knows which track to drop.
        SootheCloseButton(
          stringResource(R.string.soothe_track_remove, firstTitle),
          "action_soothe_mix_remove_first",
          { onRemove(firstId) },
        )
      }
      // Bound to mixVolume and its own slider tag so the two sliders stay separate.
      SootheNowVolumeLine(
        secondId,
        secondTitle,
        mixVolume,
        onMixVolumeChange,
        "slider_soothe_volume_mix",
      ) {
        SootheCloseButton(
          stringResource(R.string.soothe_track_remove, secondTitle),
          "action_soothe_mix_remove_second",
          { onRemove(secondId) },
        )
      }
    } else if (hasSlot) {
      // The empty trailing block gives this row no remove button while only one track plays.
      SootheNowVolumeLine(
        firstId,
        firstTitle,
        primaryVolume,
        onPrimaryVolumeChange,
        "slider_soothe_volume_primary",
      ) {}
      SootheSlotLine(onSlotTap)
    } else {
      // This layout has no volume slider, only the active state and tap callback.
      SootheNowSingleLine(firstId, firstTitle, isActive, onSingleTap)
    }
  }
}
