/*
 * Draws the sleep record form as a stateless composable: every value comes in as a parameter and
 * every edit leaves through a callback, so the caller owns and updates all state. Tapping the ring
 * calls onToggle. A long press on the ring and a tap on the optional duration row both call
 * onDurationClick, so both open the same duration editor. The caller's soothe slot is placed
 * between the start-time status row and the position picker, and the remaining rows follow in a
 * fixed top-to-bottom order.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.CirclePick
import com.cyvador.bubbook.ui.components.sketch.FieldValue
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.RingSize
import com.cyvador.bubbook.ui.components.sketch.TimerRing
import com.cyvador.bubbook.ui.components.sketch.sketchPencil
import com.cyvador.bubbook.ui.home.formatSpokenDuration
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.appNumFontFeatures
import com.cyvador.bubbook.ui.theme.scrapNumStyle

/**
 * 睡眠记录的字段区：计时圈（点按开停、长按改时长）+ 入睡时刻行 + 安抚区 + 睡姿圆选 +
 * 入睡时间 + 醒来时间 + 时长一行（可选，点按改时长）+ 备注 + 配图。
 */
@Composable
fun SleepFields(
    durationSec: Int,
    running: Boolean,
    active: Boolean,
    showDuration: Boolean,
    position: String,
    startTime: Long,
    endTime: Long,
    startAuto: Boolean,
    endAuto: Boolean,
    durationRecomputed: Boolean,
    note: String,
    photoPath: String,
    onToggle: () -> Unit,
    onDurationClick: () -> Unit,
    onPositionChange: (String) -> Unit,
    onStartTimeClick: () -> Unit,
    onEndTimeClick: () -> Unit,
    onNoteChange: (String) -> Unit,
    onPickPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
    soothe: @Composable () -> Unit
) {
    // The palette is read once and reused for the start time's ink, the status label's ink2 and
    // the pencil icon tint.
    val palette = LocalAppPalette.current
    // 圈的外观随计时状态和时长变化。
    val face = ringFace(running, active, durationSec)
    Spacer(Modifier.height(6.dp))
    // 中央：一只大计时圈，点按开停、长按改时长。
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // The ring's text, sweep and face all come from the same durationSec, so they change
        // together. The trailing lambda gets the ring's ticking flag and shows ■ while ticking and
        // ▶ otherwise. The two test tags tell tap and long press apart.
        TimerRing(
            elapsedText = formatSleepClock(durationSec),
            state = face.state,
            caption = stringResource(face.captionRes),
            size = RingSize.Big,
            progress = ringSweep(durationSec),
            onToggle = onToggle,
            onEdit = onDurationClick,
            testTag = "action_sleep_toggle",
            editTestTag = "action_sleep_edit_duration"
        ) { ticking ->
            Text(if (ticking) "■" else "▶")
        }
    }
    // 已有入睡时刻时显示「几点起」及计时状态，否则只留出同样的间距。
    if (active && startTime > 0L) {
        // Both conditions must hold: a startTime of 0 counts as unset even when active is true.
        // With the row shown, the gap is 10 dp above and 14 dp below; without it, a single 14 dp
        // spacer is used.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                formatHm(startTime),
                style = scrapNumStyle(16.sp, palette.ink).copy(fontFeatureSettings = appNumFontFeatures)
            )
            Spacer(Modifier.width(4.dp))
            // The same start time reads as still running or as paused depending only on running.
            Text(
                stringResource(if (running) R.string.form_sleep_since_running else R.string.form_sleep_since_paused),
                color = palette.ink2,
                fontSize = 14.sp
            )
        }
    } else {
        Spacer(Modifier.height(14.dp))
    }
    soothe()

    // 睡姿：圆选。
    LinedField(
        label = stringResource(R.string.form_sleep_position),
        stacked = true,
        labelNote = stringResource(R.string.form_sleep_position_note)
    ) {
        // The selection is matched by key string against SleepPositions.PICKER. Each label is
        // resolved through positionText(key), and each option gets the test tag sleep_pos_
        // followed by its key, in a three-column grid.
        CirclePick(
            options = SleepPositions.PICKER,
            selected = position,
            onSelect = onPositionChange,
            label = { key -> stringResource(positionText(key)) },
            optionTestTag = { key -> "sleep_pos_$key" },
            columns = 3
        )
    }
    // 入睡时间
    TimeLine(stringResource(R.string.form_sleep_start), startTime, onStartTimeClick, "field_record_start", stringResource(R.string.form_start_auto), startAuto)
    // 醒来时间
    TimeLine(stringResource(R.string.form_sleep_end), endTime, onEndTimeClick, "field_record_end", stringResource(R.string.form_end_auto), endAuto)
    // 时长 —— 单行显示，点按可改。
    if (showDuration) {
        // The UI copy is fetched only when the duration row is shown. It is passed to
        // formatSpokenDuration to turn durationSec into spoken text.
        val copy = rememberUiCopy()
        LinedField(
            label = stringResource(R.string.form_sleep_duration), onClick = onDurationClick, clickTag = "field_sleep_duration", trailing = {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The recomputed marker appears only when durationRecomputed is true. The
                    // pencil icon shows on every duration row.
                    if (durationRecomputed) Scrib(stringResource(R.string.form_recomputed), fontSize = 12.5.sp)
                    Icon(sketchPencil, null, modifier = Modifier.size(18.dp), tint = palette.ink2)
                }
            }
        ) { FieldValue(formatSpokenDuration(durationSec.toLong(), copy)) }
    }
    // The hint string is an example of a sleep note; the note's text and edits go straight through
    // to the caller.
    NoteLine(note, onNoteChange, stringResource(R.string.copy_e_g_light_sleep_woke_easily))
    // Picking and removing a photo are both left to the caller, which then passes the new
    // photoPath back in.
    PhotoLine(photoPath, onPickPhoto, onRemovePhoto)
}
