/*
 * Supplies three text buttons that a dialog places inside its Row, wiring each one to a
 * caller-supplied callback so the row itself holds no photo logic.
 */
package com.cyvador.bubbook.ui.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone

// Action row of the photo options dialog: cancel, remove and replace.
@Composable
internal fun RowScope.SharePhotoOptionsActions(
    onRemove: () -> Unit,
    onReplace: () -> Unit,
    onDismiss: () -> Unit
) {
    // Cancel only calls onDismiss; whether the dialog also closes after remove or replace depends
    // on those callbacks.
    TextAction(
        text = stringResource(R.string.action_cancel),
        onClick = onDismiss,
        testTag = "action_share_photo_cancel"
    )
    // Cancel sets no tone and so keeps TextAction's default look, while remove is marked Danger
    // and replace is marked Go.
    TextAction(
        text = stringResource(R.string.share_photo_remove),
        onClick = onRemove,
        testTag = "action_share_photo_remove",
        tone = TextTone.Danger
    )
    TextAction(
        text = stringResource(R.string.share_photo_replace),
        onClick = onReplace,
        testTag = "action_share_photo_replace",
        tone = TextTone.Go
    )
}
