/*
 * Builds the home-screen soothing-sound card, which plays the baby's recordings or built-in tracks
 * through the shared SoothePlayer. SootheCard reads the player's state flow and the current baby's
 * recording list, then passes plain values and callbacks to the stateless SootheCardFace. Two
 * effects check the main track and the mix track against the recording list through
 * resolveSootheRecordingTrackAction. That check can leave a track alone, rebind it to a fresh path
 * and name, or drop it when its recording is gone. The sound sheet opens on demand and gets the
 * same recording list.
 */
package com.cyvador.bubbook.ui.soothe

import android.app.Application
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.SOOTHE_TIMER_MINUTES
import com.cyvador.bubbook.data.datastore.formatSootheDisplayTitle
import com.cyvador.bubbook.data.datastore.isSootheRecordingTrack
import com.cyvador.bubbook.data.datastore.parseSootheRecordingId
import com.cyvador.bubbook.data.datastore.sootheRecordingTrackId
import com.cyvador.bubbook.data.datastore.sootheTimerChipLabelRes
import com.cyvador.bubbook.data.datastore.sootheTrackDisplayNameRes
import com.cyvador.bubbook.data.soothe.SootheRecordingEntity
import com.cyvador.bubbook.data.soothe.SootheRecordingRepository
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.components.sketch.strokeIcon
import com.cyvador.bubbook.ui.components.sketch.TapeTabs
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons
import java.util.UUID

/**
 * Paths use SVG syntax: two closed arcs of radius 2.6 form round heads, and the open path draws a
 * stem and beam joining them.
 */
private val SootheNote: ImageVector =
    strokeIcon(
        "soothe_note",
        24f,
        24f,
        1.7f,
        "M4.4,18 a2.6,2.6 0 1,0 5.2,0 a2.6,2.6 0 1,0 -5.2,0 Z",
        "M14.4,16 a2.6,2.6 0 1,0 5.2,0 a2.6,2.6 0 1,0 -5.2,0 Z",
        "M9.6 18 V6 l10 -2 v12"
    )

/**
 * Owns no playback state of its own; everything shown comes from SoothePlayer.state, and the only
 * local state is the recording list and whether the sheet is open.
 */
@Composable
fun SootheCard(babyId: UUID? = null, onOpenMembership: () -> Unit) {
        val rawContext = LocalContext.current
        val application = rawContext.applicationContext as Application
        // The repository is remembered, so it is built once while the card stays in composition,
        // not on every recomposition.
        val recordingRepository = remember { SootheRecordingRepository(application) }
        // Keyed on Unit, so init runs each time the card enters composition, never on
        // recomposition.
        LaunchedEffect(Unit) { SoothePlayer.init(application) }
        val state by SoothePlayer.state.collectAsState()
        // Null means "not loaded yet", which is kept apart from an empty list so the resolvers
        // below don't treat every recording track as missing before the first emission.
        val recordings = remember { mutableStateOf<List<SootheRecordingEntity>?>(null) }
        LaunchedEffect(babyId) {
                // Resetting to null first means recordings of the previous baby are never matched
                // against the new baby's tracks while the new flow starts.
                recordings.value = null
                if (babyId == null) return@LaunchedEffect
                // collect suspends until babyId changes, and then this effect is cancelled and
                // restarted with the new id.
                recordingRepository.observeActiveByBaby(babyId).collect { recordings.value = it }
        }
        // Keyed on the mix fields too, so after setMixTrack updates the path and title the effect
        // runs again, now gets None, and stops instead of looping.
        LaunchedEffect(
                recordings.value,
                state.mixTrackId,
                babyId,
                state.mixLocalPath,
                state.mixTrackTitle
        ) {
                when (
                    val action =
                            resolveSootheRecordingTrackAction(
                                    babyId = babyId,
                                    recordings = recordings.value,
                                    trackId = state.mixTrackId,
                                    currentLocalPath = state.mixLocalPath,
                                    currentTitle = state.mixTrackTitle
                            )
                ) {
                        SootheRecordingTrackAction.None -> Unit
                        // A mix that points at a deleted or absent recording is removed entirely.
                        SootheRecordingTrackAction.Missing -> SoothePlayer.clearMix()
                        is SootheRecordingTrackAction.Bind ->
                                SoothePlayer.setMixTrack(
                                        sootheRecordingTrackId(action.id),
                                        action.localPath,
                                        action.title
                                )
                }
        }
        LaunchedEffect(
                recordings.value,
                state.trackId,
                babyId,
                state.localPath,
                state.trackTitle
        ) {
                when (
                    val action =
                            resolveSootheRecordingTrackAction(
                                    babyId = babyId,
                                    recordings = recordings.value,
                                    trackId = state.trackId,
                                    currentLocalPath = state.localPath,
                                    currentTitle = state.trackTitle
                            )
                ) {
                        SootheRecordingTrackAction.None -> Unit
                        // Unlike the mix, the main track can't be emptied, so a missing recording
                        // falls back to the "white" track.
                        SootheRecordingTrackAction.Missing -> SoothePlayer.setTrack("white")
                        is SootheRecordingTrackAction.Bind ->
                                SoothePlayer.setTrack(
                                        sootheRecordingTrackId(action.id),
                                        action.localPath,
                                        action.title
                                )
                }
        }
        val displayTitle = sootheDisplayTitle(state)
        val playing = state.playing
        // Example: playing with timerMinutes 0 gives the loop text; playing with 30 fills the
        // timer text with 30; paused but held gives the paused text; otherwise empty, which hides
        // the second line.
        val meta =
                when {
                        playing && state.timerMinutes == 0 ->
                                stringResource(R.string.soothe_loop_screen_off)
                        playing ->
                                stringResource(
                                        R.string.soothe_timer_screen_off,
                                        state.timerMinutes
                                )
                        state.held -> stringResource(R.string.soothe_paused)
                        else -> ""
                }
        var showSoundSheet by remember { mutableStateOf(false) }

        // Toggle pauses while playing; otherwise it plays only if sootheCanStart allows, so a tap
        // on a recording without a local file does nothing.
        SootheCardFace(
                title = displayTitle,
                meta = meta,
                playing = playing,
                held = state.held,
                timerMinutes = state.timerMinutes,
                onToggle = {
                        if (playing) SoothePlayer.pause()
                        else if (sootheCanStart(state)) SoothePlayer.play()
                },
                onOpenSounds = { showSoundSheet = true },
                onTimerSelect = SoothePlayer::setTimerMinutes
        )

        if (showSoundSheet) {
                SootheSoundSheet(
                        babyId = babyId,
                        recordings = recordings.value.orEmpty(),
                        onDismiss = { showSoundSheet = false },
                        onOpenMembership = onOpenMembership
                )
        }
}

/**
 * Purely presentational: every value comes in as a parameter and every action goes out through a
 * callback, so it can be previewed or tested without SoothePlayer.
 */
@Composable
fun SootheCardFace(
    title: String,
    meta: String,
    playing: Boolean,
    held: Boolean,
    timerMinutes: Int,
    onToggle: () -> Unit,
    onOpenSounds: () -> Unit,
    onTimerSelect: (Int) -> Unit
) {
    val t = LocalAppPalette.current
    // One label per entry of SOOTHE_TIMER_MINUTES, in the same order, so a chip index maps back to
    // its minute value.
    val timerLabels = SOOTHE_TIMER_MINUTES.map { stringResource(sootheTimerChipLabelRes(it)) }
    // indexOf gives -1 when timerMinutes is not one of the offered values, and TapeTabs then gets
    // a null selection so no chip is highlighted.
    val timerIndex = SOOTHE_TIMER_MINUTES.indexOf(timerMinutes)

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier =
            Modifier.fillMaxWidth()
                .padding(top = 4.dp, bottom = 6.dp)
                .testTag("card_soothe")
                .sketchCard(t.surface, t.ink, 10.dp, 87)
                .padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 4.dp)
    ) {
        // Row 1 — 艺人 + 切换（打开声音面板）。
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                SootheNote,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = t.coral
            )
            Text(
                stringResource(R.string.soothe_artist),
                color = t.ink2,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f)
            )
            Text(
                stringResource(R.string.form_soothe_change),
                color = t.coral,
                fontSize = 14.sp,
                modifier = Modifier.appClickable(onClick = onOpenSounds).testTag("action_soothe_open_sounds")
            )
        }
        // Row 2 — 播放钮 + 曲名 / 副标（循环 · 屏幕关闭 / 定时 / 暂停）。
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.padding(top = 8.dp, bottom = 6.dp)
        ) {
            // The outer box takes the click and press scale, so the whole 42dp circle reacts as
            // one unit, drawing included.
            Box(
                contentAlignment = Alignment.Center,
                modifier =
                    Modifier.size(42.dp)
                        .testTag("action_soothe_toggle")
                        .appClickable(pressScale = 0.92f, onClick = onToggle)
            ) {
                // Corner radius 21dp is half of the 42dp size, so the button draws as a circle.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.size(42.dp).sketchCard(t.accent, t.hardShadow, 21.dp, 88)
                ) {
                    // The glyph only tells playing from not playing, while the content description
                    // also tells a held pause (resume) from a fresh start (play).
                    Icon(
                        if (playing) LucideIcons.Pause else LucideIcons.play,
                        contentDescription =
                            when {
                                playing -> stringResource(R.string.action_pause)
                                held -> stringResource(R.string.action_resume)
                                else -> stringResource(R.string.copy_play)
                            },
                        tint = t.onAccent,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title,
                    color = t.ink,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.testTag("text_soothe_now_playing")
                )
                // With no meta text the title stands alone and the row gets shorter.
                if (meta.isNotEmpty())
                    Text(
                        meta,
                        color = t.ink2,
                        fontSize = 12.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
            }
        }
        // Row 3 — 定时胶囊组。
        TapeTabs(
            options = timerLabels,
            selectedIndex = if (timerIndex >= 0) timerIndex else null,
            onSelect = { onTimerSelect(SOOTHE_TIMER_MINUTES[it]) },
            optionTestTag = { "chip_soothe_timer_${SOOTHE_TIMER_MINUTES[it]}" },
            modifier = Modifier.padding(bottom = 6.dp)
        )
    }
}

/** 录音轨须已有本地文件才可起播；混音录音尚未就绪时也不起播。 */
fun sootheCanStart(state: SootheState): Boolean =
    (!isSootheRecordingTrack(state.trackId) || state.localPath != null) &&
        !state.waitingForMixRecording

/**
 * Example: trackTitle blank with no mix shows the main track's resource name alone; with a mix
 * whose title is "Lullaby", formatSootheDisplayTitle gets both names.
 */
@Composable
fun sootheDisplayTitle(state: SootheState): String {
    val main = state.trackTitle.ifBlank { stringResource(sootheTrackDisplayNameRes(state.trackId)) }
    val second =
        state.mixTrackId?.let { mixTrackId ->
            state.mixTrackTitle.ifBlank { stringResource(sootheTrackDisplayNameRes(mixTrackId)) }
        }
    return formatSootheDisplayTitle(main, second)
}

/**
 * Decides how a track id should be reconciled with the recording list, without side effects, so
 * SootheCard can use it for both the main and the mix track.
 */
fun resolveSootheRecordingTrackAction(
    babyId: UUID?,
    recordings: List<SootheRecordingEntity>?,
    trackId: String?,
    currentLocalPath: String?,
    currentTitle: String
): SootheRecordingTrackAction {
    // Built-in tracks and an empty slot never need reconciling.
    if (trackId == null || !isSootheRecordingTrack(trackId)) return SootheRecordingTrackAction.None
    // Without a baby or a loaded list there is nothing to check yet, so the track is left as it is
    // instead of being treated as missing.
    if (babyId == null || recordings == null) return SootheRecordingTrackAction.None
    val recordingId = parseSootheRecordingId(trackId)
    // A soft-deleted recording counts the same as one absent from the list.
    val recording =
        recordings.firstOrNull { current -> current.id == recordingId && !current.deleted }
            ?: return SootheRecordingTrackAction.Missing
    // A blank stored path becomes null, the same "no local file" value that sootheCanStart checks.
    val localPath = recording.localPath.ifBlank { null }
    // Only a change in path or name needs a rebind; comparing both keeps the caller's effect from
    // calling the player again once the state matches.
    if (currentLocalPath == localPath && currentTitle == recording.name) {
        return SootheRecordingTrackAction.None
    }
    // Example: the stored path is blank and the name was renamed, so Bind carries a null path and
    // the new name, and the track stays unplayable until a file exists.
    return SootheRecordingTrackAction.Bind(recording.id, localPath, recording.name)
}
