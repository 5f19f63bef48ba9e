/*
 * Shows the feedback form as a sketch sheet and passes the caller's state and callbacks into
 * FeedbackSheetBody. It also holds the two photo-picker launchers, whose results are forwarded to
 * onAddShots.
 */
package com.cyvador.bubbook.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.SketchSheet
import java.io.File

@Composable
fun FeedbackDialog(
    note: String,
    kind: String?,
    shots: List<File>,
    sending: Boolean,
    errorMessage: String?,
    onKind: (String) -> Unit,
    onNoteChange: (String) -> Unit,
    onAddShots: (List<Uri>) -> Unit,
    onRemoveShot: (File) -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
    onClearError: () -> Unit,
) {
    // At most three screenshots can be attached.
    val remaining = 3 - shots.size
    // Used when exactly one screenshot slot is left; a null result, as when nothing is picked, is
    // ignored.
    val pickOne = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) onAddShots(listOf(uri))
    }
    // The multiple picker needs a limit of at least two.
    val pickMany = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(remaining.coerceAtLeast(2))
    ) { uris ->
        if (uris.isNotEmpty()) onAddShots(uris)
    }
    // The sheet is always asked to be open, so it is shown whenever this composable is in the
    // composition.
    SketchSheet(
        open = true,
        onDismiss = {
            if (!sending) {
                // Closing by the sheet's own dismiss is ignored while a submission is in progress.
                onDismiss()
            }
        },
        contentDesc = "dialog_feedback",
        title = stringResource(R.string.settings_feedback),
    ) {
        // The picker depends on the free slots: two shots attached gives remaining 1 and the
        // single picker, while none attached gives the multiple picker with a limit of 3.
        FeedbackSheetBody(
            note = note,
            kind = kind,
            shots = shots,
            sending = sending,
            errorMessage = errorMessage,
            onKind = onKind,
            onNoteChange = onNoteChange,
            onRemoveShot = onRemoveShot,
            onPick = {
                val req = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                if (remaining == 1) pickOne.launch(req) else pickMany.launch(req)
            },
            onSubmit = onSubmit,
            onDismiss = onDismiss,
        )
    }
}
