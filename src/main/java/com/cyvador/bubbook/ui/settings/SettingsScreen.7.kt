/*
 * Renders the stateless body of a feedback sheet, and the caller owns every value. The caller
 * passes in the chosen kind, the note, the attached photo files, the sending flag and any error
 * text, and it receives each user action through a callback. The upper part scrolls and holds the
 * kind picker, the note field, the photo strip and the error. The hint and the action row sit
 * after that scroll area, so they stay visible however long the note grows. While `sending` is
 * true, the note field, the photo add and remove controls and the send button are disabled.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.CirclePick
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.WobbleShape
import com.cyvador.bubbook.ui.record.LineInput
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons
import java.io.File

// Body of the feedback sheet: kind picker, note field, photo strip and the cancel and send actions.
@Composable
fun ColumnScope.FeedbackSheetBody(
    note: String,
    kind: String?,
    shots: List<File>,
    sending: Boolean,
    error: String?,
    onKind: (String) -> Unit,
    onNoteChange: (String) -> Unit,
    onRemoveShot: (File) -> Unit,
    onAddPhoto: () -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = LocalAppPalette.current
    // Up to three photos can be attached.
    val remaining = 3 - shots.size
    // The scroll state is remembered, so the scroll position survives recomposition as the note
    // text changes.
    val scroll = rememberScrollState()
    // With `weight(1f, fill = false)` the column takes at most the space left in the parent column
    // and may be shorter. `heightIn` also caps it at 520dp, and `verticalScroll` lets content past
    // that cap scroll while the hint and buttons below keep their place.
    Column(
        modifier =
            Modifier
                .weight(1f, fill = false)
                .heightIn(max = 520.dp)
                .verticalScroll(scroll),
    ) {
        Text(
            text = stringResource(R.string.copy_includes_account_email_device_and_recent),
            color = palette.ink3,
            fontSize = 13.sp,
            lineHeight = 1.5.em,
        )
        // The kind values are plain keys, "problem" and "suggestion". The value passed to `onKind`
        // is one of these, and each maps to a label and a test tag.
        val kinds = listOf("problem", "suggestion")
        LinedField(label = stringResource(R.string.feedback_what)) {
            // `kind` may be null, which leaves no option chosen. The send button stays disabled
            // until a choice is made.
            CirclePick(
                options = kinds,
                value = kind,
                onChange = onKind,
                labelOf = { k -> stringResource(if (k == "problem") R.string.feedback_kind_problem else R.string.feedback_kind_suggestion) },
                testTagOf = { k -> if (k == "problem") "action_feedback_kind_problem" else "action_feedback_kind_suggestion" },
            )
        }
        LinedField(label = stringResource(R.string.feedback_say), optional = true) {
            // The note field is multi-line. It is disabled during sending, so the text cannot
            // change while it is being submitted.
            LineInput(
                value = note,
                onChange = onNoteChange,
                placeholder = stringResource(R.string.copy_optional_what_happened),
                testTag = "field_feedback_note",
                singleLine = false,
                enabled = !sending,
            )
        }
        LinedField(
            label = stringResource(R.string.feedback_pics),
            optional = true,
            hint = " " + stringResource(R.string.feedback_pics_note),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One 64dp thumbnail is drawn for each attached file. The remove callback gets
                // that exact `File`, so the caller decides which entry to drop.
                for (f in shots) {
                    Box(Modifier.size(64.dp), contentAlignment = Alignment.TopStart) {
                        // The shape is remembered for each thumbnail's position in the
                        // composition, so it is built once rather than on every recomposition.
                        val shot = remember { WobbleShape(6.dp, seed = 31) }
                        // Coil loads the file as the image model. `Crop` fills the square
                        // thumbnail, and the clip and border share the same shape so their
                        // outlines match.
                        AsyncImage(
                            model = f,
                            contentDescription = stringResource(R.string.feedback_photo_thumb),
                            modifier =
                                Modifier
                                    .matchParentSize()
                                    .clip(shot)
                                    .border(1.5.dp, palette.ink, shot)
                                    .testTag("field_feedback_photo"),
                            contentScale = ContentScale.Crop,
                        )
                        // This small circular button sits on the thumbnail's top-right corner, and
                        // it becomes unclickable while sending.
                        Box(
                            Modifier
                                .align(Alignment.TopEnd)
                                .size(24.dp)
                                .background(palette.surface, CircleShape)
                                .border(1.2.dp, palette.ink, CircleShape)
                                .appClickable(enabled = !sending, onClick = { onRemoveShot(f) })
                                .testTag("action_feedback_photo_remove"),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                LucideIcons.X,
                                contentDescription = stringResource(R.string.action_remove_photo),
                                modifier = Modifier.size(14.dp),
                                tint = palette.ink,
                            )
                        }
                    }
                }
                // The add slot is shown only while fewer than three photos are attached. For
                // example, with 2 shots `remaining` is 1 and the slot shows; with 3 it is 0 and
                // the slot is hidden. Any count above three also hides it.
                if (remaining > 0) {
                    // This uses a different seed from the thumbnails' shape (32 versus 31), and it
                    // is also remembered once.
                    val slot = remember { WobbleShape(6.dp, seed = 32) }
                    // The empty slot has only a border in the lighter ink, so it looks unlike a
                    // filled thumbnail. Tapping it calls `onAddPhoto` unless a send is in
                    // progress.
                    Box(
                        modifier =
                            Modifier
                                .size(64.dp)
                                .border(1.5.dp, palette.ink3, slot)
                                .appClickable(enabled = !sending, onClick = onAddPhoto)
                                .testTag("action_feedback_photo_add"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            LucideIcons.Plus,
                            contentDescription = stringResource(R.string.feedback_add_photos),
                            modifier = Modifier.size(22.dp),
                            tint = palette.ink2,
                        )
                    }
                }
            }
        }
        // The error shows as the last item inside the scroll area, so long content can push it
        // below the visible part until the user scrolls.
        if (error != null) {
            Text(text = error, color = palette.danger, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp))
        }
    }
    // The hint shows whenever the note is empty or only whitespace. For example, a note of "   "
    // counts as blank, so the hint shows and send stays disabled.
    if (note.isBlank()) {
        Text(
            text = stringResource(R.string.feedback_need_note),
            color = palette.ink3,
            fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp).testTag("note_feedback_need"),
        )
    }
    // The actions are packed to the end of the row with 18dp between them.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cancel is only dimmed to half opacity while sending; its enabled state does not change
        // here.
        TextAction(
            stringResource(R.string.feedback_cancel),
            onDismiss,
            modifier = Modifier.alpha(if (sending) 0.5f else 1f),
            testTag = "action_feedback_cancel",
        )
        // Send needs three things at once: no send in progress, a chosen kind and a non-blank
        // note. For example, with kind "problem" and note "crash" it is enabled until `sending`
        // turns true. At that point the label switches to the sending text and the button is
        // disabled.
        SketchPrimaryButton(
            text = stringResource(if (sending) R.string.feedback_sending else R.string.feedback_send),
            onClick = onSubmit,
            enabled = !sending && kind != null && note.isNotBlank(),
            testTag = "action_feedback_send",
        )
    }
}
