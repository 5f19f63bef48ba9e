/*
 * Draws the body of a custom-type record form as a stateless composable. Every value comes in as a
 * parameter and every edit leaves through a callback, so the caller owns all form state. The
 * showRing flag picks between a timer ring with start and end lines and a single tappable time
 * hero. The locked flag adds a required banner, turns the amount into read-only text and makes tag
 * picks do nothing. Sections are always stacked in the same top-to-bottom order.
 */
package com.cyvador.bubbook.ui.custom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.BigNumberSize
import com.cyvador.bubbook.ui.components.sketch.CirclePick
import com.cyvador.bubbook.ui.components.sketch.RingSize
import com.cyvador.bubbook.ui.components.sketch.TypeGlyph
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.TimerRing
import com.cyvador.bubbook.ui.record.BigNumberField
import com.cyvador.bubbook.ui.record.HeroTime
import com.cyvador.bubbook.ui.record.MeasureHead
import com.cyvador.bubbook.ui.record.NoteLine
import com.cyvador.bubbook.ui.record.PhotoLine
import com.cyvador.bubbook.ui.record.RecordHero
import com.cyvador.bubbook.ui.record.TimeLine
import com.cyvador.bubbook.ui.record.formatSleepClock
import com.cyvador.bubbook.ui.record.ringFace
import com.cyvador.bubbook.ui.record.ringSweep
import com.cyvador.bubbook.ui.theme.LocalAppPalette

// Lays out the timer ring or the manual time hero, the amount field, the tag picker,
// the note line and the photo line.
@Composable
fun CustomRecordBody(
    locked: Boolean,
    lockedText: String?,
    showRing: Boolean,
    iconKey: String,
    colorHex: String,
    sleepMinutes: Int,
    isNight: Boolean,
    isAwake: Boolean,
    onTimerToggle: () -> Unit,
    onEditDuration: () -> Unit,
    startTime: Long,
    endTime: Long,
    onTimerStartClick: () -> Unit,
    onTimerEndClick: () -> Unit,
    timeMillis: Long,
    onTimeClick: () -> Unit,
    showAmount: Boolean,
    amountTitle: String?,
    numberUnit: String,
    amountText: String,
    onAmountInput: (String) -> String,
    onAmountCommit: (String) -> Unit,
    fieldLabel: String?,
    tagOptions: List<String>,
    selectedTag: String?,
    onTagSelect: (String?) -> Unit,
    flag: Boolean,
    note: String,
    onNoteChange: (String) -> Unit,
    photoPath: String,
    onPickPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
) {
    val palette = LocalAppPalette.current
    // A locked form must supply lockedText; a null there throws IllegalStateException through
    // error() instead of drawing an empty banner.
    if (locked) {
        Text(
            lockedText ?: error("锁定时缺少横幅"),
            modifier = Modifier.padding(bottom = 12.dp),
            color = palette.ink2,
            fontSize = 14.sp,
        )
    }

    if (showRing) {
        // The ring's state and caption come from the night, awake and elapsed-minute inputs
        // together, while the clock text and sweep below depend on sleepMinutes alone.
        val face = ringFace(isNight, isAwake, sleepMinutes)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // The content lambda receives the ring's running flag and passes it to the glyph as
            // active, so the icon follows the timer state.
            TimerRing(
                time = formatSleepClock(sleepMinutes),
                state = face.state,
                caption = stringResource(face.captionRes),
                size = RingSize.Big,
                sweep = ringSweep(sleepMinutes),
                onToggle = onTimerToggle,
                onEdit = onEditDuration,
                toggleAction = "action_custom_timer_toggle",
                editAction = "action_custom_timer_edit",
            ) { running ->
                TypeGlyph(kind = "custom", size = 34.dp, iconKey = iconKey, colorHex = colorHex, active = running)
            }
        }
        // Each TimeLine gets a label, the time, a click handler, a test tag and the text used for
        // the automatic case, so start and end stay editable while timing.
        TimeLine(stringResource(R.string.form_start), startTime, onTimerStartClick, "field_record_start", stringResource(R.string.form_start_auto))
        TimeLine(stringResource(R.string.form_end), endTime, onTimerEndClick, "field_record_end", stringResource(R.string.form_end_auto))
    } else {
        // Without the ring there is one point-in-time record, edited through onTimeClick, and the
        // start and end lines are left out.
        RecordHero(
            title = stringResource(R.string.form_custom_time),
            icon = {
                TypeGlyph(
                    kind = "custom",
                    size = 44.dp,
                    iconKey = iconKey,
                    colorHex = colorHex,
                )
            },
            value = { HeroTime(timeMillis, 34.sp) },
            onClick = onTimeClick,
            tag = "field_record_time",
        )
    }

    // The editable amount field appears only when the form is unlocked; a locked form with an
    // amount takes the plain-text branch below.
    if (showAmount && !locked) {
        MeasureHead(
            title = amountTitle ?: error("数值类型缺少标题"),
            note = stringResource(R.string.form_custom_amount_note),
            false,
        )
        BigNumberField(
            amountText.takeIf { it.isNotEmpty() },
            numberUnit,
            BigNumberSize.Large,
            KeyboardType.Decimal,
            onAmountInput,
            onAmountCommit,
            tag = "field_custom_amount",
        )
    } else if (showAmount) {
        // Amount and unit are joined with no space, so "3.5" with unit "ml" shows as "3.5ml"; an
        // empty amount shows the unit alone.
        Text("$amountText$numberUnit", color = palette.ink)
    }

    // The tag picker appears only when a field label is given; tagOptions and selectedTag are
    // ignored when fieldLabel is null.
    fieldLabel?.let {
        LinedField(it) {
            CirclePick(
                options = tagOptions,
                selected = selectedTag,
                // Picking the selected tag again clears the selection.
                onPick = remember(locked, onTagSelect, selectedTag) {
                    { picked -> if (!locked) onTagSelect(if (picked == selectedTag) null else picked) }
                },
                label = { option -> Text(option) },
                tag = remember(tagOptions) { { tagName -> "field_custom_tag_${tagOptions.indexOf(tagName)}" } },
            )
        }
    }

    // Note and photo lines are drawn whether or not the form is locked, and their callbacks are
    // passed through without a lock check.
    NoteLine(note, onNoteChange, stringResource(R.string.custom_note_hint))
    PhotoLine(photoPath, onPickPhoto, onRemovePhoto)
}
