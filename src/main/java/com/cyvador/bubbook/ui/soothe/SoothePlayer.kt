/*
 * Keeps one app-wide sleep-sound session as a StateFlow of SootheState that the UI observes. init
 * loads the saved preferences once on the IO dispatcher and applies them only if nothing has
 * changed the state since. Every setter updates the state at once, then writes the change to
 * SootheStore in a coroutine. play marks the session as playing, arms a single deadline job that
 * calls stop when the timer ends, and starts SoothePlaybackService. Every public call except
 * removeTrack's early returns and pause/stop needs init first.
 */
package com.cyvador.bubbook.ui.soothe

import android.app.Application
import android.content.Intent
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.SOOTHE_MIX_PRESETS
import com.cyvador.bubbook.data.datastore.SootheMixPreset
import com.cyvador.bubbook.data.datastore.SootheStore
import com.cyvador.bubbook.data.datastore.clampSootheVolume
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.data.datastore.isSootheRecordingTrack
import com.cyvador.bubbook.data.datastore.parseSootheMixTrackId
import com.cyvador.bubbook.data.datastore.parseSootheTimerMinutes
import com.cyvador.bubbook.data.datastore.parseSootheTrackId
import com.cyvador.bubbook.data.datastore.sootheDeadlineEpochMs
import com.cyvador.bubbook.data.datastore.sootheTrackDisplayNameRes
import com.cyvador.bubbook.data.datastore.sootheTrackIdsMatch
import com.cyvador.bubbook.data.diagnostics.AppLog
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Maps a soothe track id to its audio file in res/raw.
 */
fun sootheRawRes(trackId: String): Int =
  when (parseSootheTrackId(trackId)) {
    "brown" -> R.raw.soothe_brown
    "rain" -> R.raw.soothe_rain
    "waves" -> R.raw.soothe_waves
    "white" -> R.raw.soothe_white
    "pink" -> R.raw.soothe_pink
    "dryer" -> R.raw.soothe_dryer
    "shush" -> R.raw.soothe_shush
    "womb" -> R.raw.soothe_womb
    "lullaby" -> R.raw.soothe_lullaby
    "musicbox" -> R.raw.soothe_musicbox
    "twinkle" -> R.raw.soothe_twinkle
    else -> error("未知助眠曲目: $trackId")
  }

/** The home bar is shown while playing or while held. */
fun sootheHomeBarVisible(playing: Boolean, held: Boolean): Boolean = playing || held

/** Status text for the home bar. */
@StringRes
fun sootheHomeBarStatusTextRes(playing: Boolean): Int =
  if (playing) R.string.soothe_playing else R.string.soothe_paused

object SoothePlayer {
    private const val TAG = "SoothePlayer"
    /**
     * SupervisorJob keeps a failed store write from cancelling the other children or the deadline
     * job. Main.immediate runs launched blocks right away when the caller is already on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds at most one pending auto-stop: scheduleDeadline cancels the old one before replacing
     * it, and halt cancels it.
     */
    private var deadlineJob: Job? = null
    private val _state = MutableStateFlow(SootheState())
    val state: StateFlow<SootheState> = _state.asStateFlow()

    private lateinit var app: Application
    /**
     * Makes init idempotent: later calls are ignored, even with a different Application.
     */
    private var bound = false
    /**
     * Set by every mutating call so the deferred load in init will not overwrite choices the user
     * made while it ran.
     */
    private var mutated = false

    /**
     * cancelChildren also cancels an unfinished load and pending store writes. The lateinit app is
     * left assigned.
     */
    internal fun resetForTest() {
        deadlineJob?.cancel()
        deadlineJob = null
        scope.coroutineContext.cancelChildren()
        bound = false
        mutated = false
        _state.value = SootheState()
    }

    fun init(application: Application) {
        if (bound) return
        bound = true
        app = application
        scope.launch {
            val stored = withContext(Dispatchers.IO) { SootheStore.load(app) }
            // Changes made before loading finished take precedence over stored prefs.
            if (mutated) return@launch
            _state.update { current ->
                if (current.playing) return@update current
                val trackId = stored.trackId
                val mixId = stored.mixTrackId
                current.copy(
                    trackId = trackId,
                    timerMinutes = stored.timerMinutes,
                    trackTitle = trackTitle(trackId),
                    volume = stored.volume,
                    mixTrackId = mixId,
                    mixTrackTitle = mixId?.let { trackTitle(it) } ?: "",
                    mixVolume = stored.mixVolume,
                )
            }
        }
    }

    /**
     * 写入播放状态、按定时安排截止，并拉起前台播放服务。
     */
    fun play() {
        ensureApp()
        val snapshot = _state.value
        // Returns without changing anything while the mix recording is not yet available.
        if (snapshot.waitingForMixRecording) return
        // A mix recording whose file has gone is cleared first. clearMix persists that through
        // setMixTrack.
        snapshot.mixLocalPath?.let { path ->
            if (!File(path).isFile) {
                AppLog.i(TAG, "助眠副轨录音已不可用，清除副轨")
                clearMix()
            }
        }
        // Re-read because clearMix may have replaced the state.
        val stateAfterClear = _state.value
        mutated = true
        val trackId = parseSootheTrackId(stateAfterClear.trackId)
        // Called only for its effect; its result is discarded.
        parseSootheTimerMinutes(stateAfterClear.timerMinutes)
        // A recording main track needs a path to an existing file. Both checks throw before the
        // state switches to playing, but mutated is already true.
        if (isSootheRecordingTrack(trackId)) {
            val path = stateAfterClear.localPath
                ?: throw IllegalStateException("录音文件不存在")
            check(File(path).isFile) { "录音文件不存在: $path" }
        }
        // The deadline comes from the current time and the timer, and can be null.
        // scheduleDeadline treats null as "no auto-stop".
        val deadline = sootheDeadlineEpochMs(System.currentTimeMillis(), stateAfterClear.timerMinutes)
        // The playing state is written before the service starts, so the service sees the new
        // session.
        _state.value = stateAfterClear.copy(playing = true, held = true, endsAtEpochMs = deadline)
        scheduleDeadline(deadline)
        AppLog.i(TAG, "开始播放 ${stateAfterClear.trackId} timer=${stateAfterClear.timerMinutes}")
        ContextCompat.startForegroundService(
            app,
            Intent(app, SoothePlaybackService::class.java),
        )
    }

    /** 暂停（取消倒计时，保留会话）。 */
    fun pause() {
        // sessionActive stays true, so the session can be resumed; endsAtEpochMs is cleared either
        // way.
        halt(reason = "暂停", resumable = true)
    }

    fun stop() {
        // Same as pause, but sessionActive becomes false, which ends the session. The deadline job
        // also ends here.
        halt(reason = "停止", resumable = false)
    }

    /** 切换主轨；副轨与新主轨不兼容时一并清除。 */
    fun setTrack(id: String, localPath: String? = null, title: String? = null) {
        ensureApp()
        val resolved = parseSootheTrackId(id)
        validateLocalPath(resolved, localPath)
        mutated = true
        val resolvedTitle = trackTitle(resolved, title)
        // After the main track changes, the mix id is re-resolved against the new main track. A
        // null result wipes all three mix fields.
        _state.update { current ->
            current.copy(trackId = resolved, trackTitle = resolvedTitle, localPath = localPath).let { next ->
                val mixId = parseSootheMixTrackId(next.mixTrackId, next.trackId)
                if (mixId == null) next.copy(mixTrackId = null, mixTrackTitle = "", mixLocalPath = null) else next
            }
        }
        // Only the resolved id is persisted; localPath and an override title live only in memory.
        scope.launch { SootheStore.setTrack(app, resolved) }
        AppLog.i(TAG, "切曲 $resolved playing=${_state.value.playing}")
    }

    /** 设为单源主轨，并清除辅音轨。 */
    fun setSingleTrack(id: String, localPath: String? = null, title: String? = null) {
        ensureApp()
        val resolved = parseSootheTrackId(id)
        validateLocalPath(resolved, localPath)
        mutated = true
        val resolvedTitle = trackTitle(resolved, title)
        _state.update {
            it.copy(
                trackId = resolved,
                trackTitle = resolvedTitle,
                localPath = localPath,
                mixTrackId = null,
                mixTrackTitle = "",
                mixLocalPath = null,
            )
        }
        scope.launch { SootheStore.setSingleTrack(app, resolved) }
    }

    /**
     * 从 session 精确移除某一音轨（仅在存在副轨时生效）。
     * 移除副轨 → 清 mix；移除主轨 → 副轨升主、副轨位清空。
     */
    fun removeTrack(id: String) {
        val current = _state.value
        // With no mix track there is nothing to promote, so the call does nothing. The mix id is
        // checked first.
        val mixId = current.mixTrackId ?: return
        if (sootheTrackIdsMatch(mixId, id)) {
            clearMix()
            return
        }
        if (sootheTrackIdsMatch(current.trackId, id)) {
            ensureApp()
            mutated = true
            val waiting = current.waitingForMixRecording
            // If the mix being promoted is still waiting for its recording, playback stops and the
            // deadline job is cancelled. sessionActive is kept.
            if (current.playing && waiting) {
                scheduleDeadline(null)
                AppLog.i(TAG, "助眠录音尚未下载，暂停播放")
            }
            // Example: playing with a pending mix gives playing=false and endsAtEpochMs=null.
            // Otherwise playing and the deadline carry over. The mix's volume becomes the main
            // volume.
            _state.value = current.copy(
                trackId = mixId,
                playing = current.playing && !waiting,
                endsAtEpochMs = if (waiting) null else current.endsAtEpochMs,
                trackTitle = current.mixTrackTitle,
                localPath = current.mixLocalPath,
                volume = current.mixVolume,
                mixTrackId = null,
                mixTrackTitle = "",
                mixLocalPath = null,
            )
            // Persists the promoted id together with its volume.
            scope.launch { SootheStore.setSingleTrack(app, mixId, current.mixVolume) }
        }
    }

    /**
     * 设置辅音轨；id 为 null 表示清除辅音轨。
     */
    fun setMixTrack(id: String?, localPath: String? = null, title: String? = null) {
        ensureApp()
        // Resolved against the current main track; a null result, whether from a null id or
        // otherwise, clears the mix.
        val resolved = parseSootheMixTrackId(id, _state.value.trackId)
        if (resolved != null) validateLocalPath(resolved, localPath)
        mutated = true
        _state.update { current ->
            current.copy(
                mixTrackId = resolved,
                mixTrackTitle = resolved?.let { trackTitle(it, title) } ?: "",
                mixLocalPath = if (resolved != null) localPath else null,
            )
        }
        scope.launch { SootheStore.setMixTrack(app, resolved) }
    }

    fun clearMix() {
        setMixTrack(null)
    }

    fun setPrimaryVolume(volume: Float) {
        ensureApp()
        // The clamped value is both shown and stored, so out-of-range input never reaches the
        // state.
        val resolved = clampSootheVolume(volume)
        mutated = true
        _state.update { it.copy(volume = resolved) }
        scope.launch { SootheStore.setPrimaryVolume(app, resolved) }
    }

    fun setMixVolume(volume: Float) {
        ensureApp()
        val resolved = clampSootheVolume(volume)
        mutated = true
        _state.update { it.copy(mixVolume = resolved) }
        scope.launch { SootheStore.setMixVolume(app, resolved) }
    }

    /**
     * 应用预置混搭：主/辅轨及其音量一次写入。
     */
    fun applyPreset(preset: SootheMixPreset) {
        ensureApp()
        // Only presets from SOOTHE_MIX_PRESETS are accepted; others throw IllegalArgumentException
        // before any state changes.
        require(preset in SOOTHE_MIX_PRESETS) { "未知助眠混搭: ${preset.id}" }
        mutated = true
        _state.update { current ->
            current.copy(
                trackId = preset.primaryTrackId,
                trackTitle = trackTitle(preset.primaryTrackId),
                localPath = null,
                volume = preset.primaryVolume,
                mixTrackId = preset.secondaryTrackId,
                mixTrackTitle = trackTitle(preset.secondaryTrackId),
                mixLocalPath = null,
                mixVolume = preset.secondaryVolume,
            )
        }
        scope.launch { SootheStore.applyPreset(app, preset) }
    }

    /**
     * A non-blank override wins. Otherwise the display-name resource is read in the app's chosen
     * language, which needs app to be set.
     */
    private fun trackTitle(trackId: String, override: String? = null): String =
        if (!override.isNullOrBlank()) override
        else app.forAppLanguage().getString(sootheTrackDisplayNameRes(trackId))

    /**
     * A null path is allowed for any track. A non-null path is allowed only for a recording track,
     * and only if the file exists.
     */
    private fun validateLocalPath(trackId: String, localPath: String?) {
        if (localPath == null) return
        check(isSootheRecordingTrack(trackId)) { "预置曲目不能带本地路径" }
        check(File(localPath).isFile) { "录音文件不存在: $localPath" }
    }

    /** 设置定时时长（分钟）；播放中则从现在重新计算截止时间。 */
    fun setTimerMinutes(minutes: Int) {
        ensureApp()
        val resolved = parseSootheTimerMinutes(minutes)
        mutated = true
        val now = System.currentTimeMillis()
        _state.update { current ->
            val deadline = if (current.playing) sootheDeadlineEpochMs(now, resolved) else null
            current.copy(timerMinutes = resolved, endsAtEpochMs = deadline)
        }
        scheduleDeadline(_state.value.endsAtEpochMs)
        scope.launch { SootheStore.setTimerMinutes(app, resolved) }
        AppLog.i(TAG, "定时 ${resolved}分 playing=${_state.value.playing}")
    }

    private fun halt(reason: String, resumable: Boolean) {
        deadlineJob?.cancel()
        deadlineJob = null
        val wasPlaying = _state.value.playing
        _state.update { it.copy(playing = false, held = resumable, endsAtEpochMs = null) }
        // Logs only a real transition, so stopping an idle player is silent.
        if (wasPlaying) AppLog.i(TAG, reason)
    }

    private fun scheduleDeadline(endsAt: Long?) {
        deadlineJob?.cancel()
        if (endsAt == null) {
            deadlineJob = null
            return
        }
        deadlineJob = scope.launch {
            // A deadline already in the past gives remaining ≤ 0, so stop runs at once without
            // waiting.
            val remaining = endsAt - System.currentTimeMillis()
            if (remaining > 0) delay(remaining)
            stop()
        }
    }

    private fun ensureApp() {
        // Throws IllegalStateException when init has not been called.
        check(::app.isInitialized) { "SoothePlayer 未初始化" }
    }
}
