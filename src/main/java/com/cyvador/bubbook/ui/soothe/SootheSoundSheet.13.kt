/*
 * Builds the naming step shown after a soothe sound is recorded, and provides helpers to start a
 * recording and format playback time. The name field reports edits through a callback, which the
 * caller stores and passes back as the field's text. Discard and save are forwarded unchanged to
 * the caller. Starting a recording checks its preconditions, pauses any current playback, and only
 * then starts the recorder. Any failure along the way is turned into a message for the caller.
 */
package com.cyvador.bubbook.ui.soothe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.soothe.SootheRecordingEntity
import com.cyvador.bubbook.data.soothe.SootheRecordingLimits
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.record.LineInput
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import java.io.File
import java.util.UUID

/**
 * Upper bound on the name's length, used both to filter edits and as the placeholder's format
 * argument.
 */
private const val MAX_SOOTHE_NAME_CHARS = 10

@Composable
private fun SootheSheetName(
  name: String,
  errorText: String?,
  onNameChange: (String) -> Unit,
  onDiscard: () -> Unit,
  onSave: () -> Unit,
) {
  val palette = LocalAppPalette.current
  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    LinedField(
      label = androidx.compose.ui.res.stringResource(R.string.soothe_name_label),
    ) {
      // An edit that would make the name longer than the limit is dropped, not cut short, so
      // pasting 12 characters leaves the name unchanged.
      LineInput(
        text = name,
        onValueChange = { value -> if (value.length <= MAX_SOOTHE_NAME_CHARS) onNameChange(value) },
        placeholder = androidx.compose.ui.res.stringResource(
          R.string.soothe_name_hint,
          MAX_SOOTHE_NAME_CHARS
        ),
        testTag = "field_soothe_record_name",
        singleLine = true,
      )
    }
    // The error line takes up no space unless the caller supplies a message.
    if (errorText != null) {
      Text(
        text = errorText,
        fontSize = 12.sp,
        color = palette.danger,
        modifier = androidx.compose.ui.Modifier.padding(top = 8.dp),
      )
    }
    Row(
      modifier = androidx.compose.ui.Modifier
        .fillMaxWidth()
        .padding(top = 18.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      TextAction(
        text = androidx.compose.ui.res.stringResource(R.string.copy_discard),
        onClick = onDiscard,
        testTag = "action_soothe_record_discard",
      )
      // The weighted spacer takes the leftover width, pinning discard to the left edge and save to
      // the right.
      Spacer(androidx.compose.ui.Modifier.weight(1f))
      SketchPrimaryButton(
        text = androidx.compose.ui.res.stringResource(R.string.copy_save_and_play),
        onClick = onSave,
        testTag = "action_soothe_record_save",
      )
    }
  }
}
/**
 * Resumes playback only when it is stopped and sootheCanStart accepts the current player state.
 */
private fun playSootheIfIdle() {
  val state = SoothePlayer.state.value
  if (!state.playing && sootheCanStart(state)) SoothePlayer.play()
}

fun startSootheRecording(
  app: android.app.Application,
  babyId: UUID?,
  recordings: List<SootheRecordingEntity>,
  recorder: SootheRecorder,
  onStarted: () -> Unit,
  onMaxDuration: () -> Unit,
  onError: (String) -> Unit,
) {
  // Every throw in this block, including the missing-baby and recording-limit checks, ends up in
  // the catch below.
  try {
    if (babyId == null) {
      error("请先在首页创建宝宝档案")
    }
    // Both checks run before playback is paused, so a refused start leaves the player as it was.
    SootheRecordingLimits.requireRoomForAnother(recordings.size)
    if (SoothePlayer.state.value.playing) SoothePlayer.pause()
    // The millisecond timestamp gives each recording its own file name in the app cache directory.
    recorder.start(
      file = File(app.cacheDir, "soothe-rec-${System.currentTimeMillis()}.m4a"),
      onMaxDuration = onMaxDuration,
    )
    // Runs only if start returned without throwing.
    onStarted()
  } catch (error: Throwable) {
    // Runs even when the failure came before start, so the recorder is reset on every error path.
    recorder.cancel()
    app.parentError(
      tag = "Soothe",
      message = "开始录音失败",
      throwable = error,
      fallback = R.string.copy_couldn_t_start_recording,
    ).let(onError)
  }
}

/**
 * Drops partial seconds and pads seconds to two digits, so 75500 gives 1:15 and 5000 gives 0:05.
 * Minutes never wrap into hours, so 3600000 gives 60:00.
 */
fun formatSootheClock(ms: Long): String {
  val total = (ms / 1000).toInt()
  val min = total / 60
  val sec = total % 60
  return "$min:${sec.toString().padStart(2, '0')}"
}
