/*
 * The share card's option chips and the caption editor. The chips pick the night or paper card
 * and show or hide the baby's name and the diaper figures (a chip is selected while its part is
 * shown). The caption editor is a titled text field with cancel and save; the caller trims and
 * caps the saved text.
 */
package com.cyvador.bubbook.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.SketchChip
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.theme.AppPalette

@Composable
internal fun ShareCardOptionChips(
    state: ShareCardState,
    onSetCardNight: (Boolean) -> Unit,
    onToggleHideName: () -> Unit,
    showHideDiaper: Boolean,
    onToggleHideDiaper: () -> Unit,
) {
    SketchChip(stringResource(R.string.settings_appearance_light), !state.cardNight, { onSetCardNight(false) }, "chip_share_paper")
    SketchChip(stringResource(R.string.settings_appearance_night), state.cardNight, { onSetCardNight(true) }, "chip_share_night")
    SketchChip(stringResource(R.string.babies_nickname), !state.hideName, onToggleHideName, "chip_share_hide_name")
    if (showHideDiaper) {
        SketchChip(stringResource(R.string.stats_diaper), !state.hideDiaper, onToggleHideDiaper, "chip_share_hide_diaper")
    }
}

@Composable
internal fun ColumnScope.CaptionDraftContent(
    palette: AppPalette,
    draft: String,
    onDraftChange: (String) -> Unit,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    Text(stringResource(R.string.share_chip_caption), color = palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(12.dp))
    BasicTextField(
        value = draft,
        onValueChange = onDraftChange,
        textStyle = TextStyle(color = palette.ink, fontSize = 16.sp),
        cursorBrush = SolidColor(palette.accent),
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("field_share_caption"),
    )
    Spacer(Modifier.height(12.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        TextAction(stringResource(R.string.action_cancel), onDismiss, "action_caption_cancel")
        TextAction(stringResource(R.string.action_save), { onConfirm(draft) }, "action_caption_save", tone = TextTone.Go)
    }
}
