/*
 * Runs quick-sleep playback as a foreground media session service that mirrors the shared
 * SoothePlayer state onto two ExoPlayers: a main player owned by the MediaSession and a separate
 * mix player layered on top of it. onCreate builds both players, the notification channel and the
 * notification provider, applies the current state once, and then re-applies every emitted state
 * through applyState. Player listeners pass user pauses, focus loss and errors back to
 * SoothePlayer, and the applying flag keeps the service's own player calls from echoing back. When
 * the mix track is removed while it is playing the same audio as the main track, promotingMix lets
 * the main player resume from the mix player's position before the mix player is cleared.
 */
package com.cyvador.bubbook.ui.soothe

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.annotation.OptIn
import androidx.core.app.NotificationCompat
import androidx.core.net.toUri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult

import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.data.datastore.formatSootheDisplayTitle
import com.cyvador.bubbook.data.datastore.isSootheRecordingTrack
import com.cyvador.bubbook.data.datastore.sootheTrackDisplayNameRes
import com.cyvador.bubbook.data.diagnostics.AppLog

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** 快速助眠：通知栏媒体播放服务（主轨 + 副轨混音） */
class SoothePlaybackService : MediaSessionService() {
    /**
     * Main-thread scope, so state collection runs on the same thread that drives both players;
     * onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var mediaSession: MediaSession? = null
    /**
     * True only while applyState runs, so listeners can ignore the stop, clear and prepare calls
     * applyState makes itself instead of reporting them to SoothePlayer.
     */
    private var applying = false
    /**
     * Not attached to the session, so notification and controller commands act only on the main
     * player; it plays only while the main player is playing.
     */
    private lateinit var mixPlayer: ExoPlayer
    /**
     * Set while the main player is taking over the audio the mix player is already playing;
     * clearMixPlayer resets it.
     */
    private var promotingMix = false

    override fun onCreate() {
        super.onCreate()
        SoothePlayer.init(application)
        ensureChannel()
        // Enters the foreground at once with a placeholder notification, before the session and
        // the media notification provider exist.
        startPlaceholderForeground()

        val audioAttributes =
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build()

        // Passing false for audio focus leaves focus handling to the main player alone, so the mix
        // player never competes with it.
        mixPlayer =
            ExoPlayer.Builder(this)
                .setAudioAttributes(audioAttributes, false)
                .build()
                .apply { repeatMode = Player.REPEAT_MODE_ONE }
        mixPlayer.addListener(
            object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    AppLog.e(TAG, "助眠副轨播放失败", error)
                    // A mix failure drops only the mix track through SoothePlayer; the main track
                    // keeps playing.
                    SoothePlayer.clearMix()
                }
            },
        )

        // The main player handles audio focus and becoming-noisy events, so a focus loss or
        // unplugged headphones switch off playWhenReady and reach onPlayWhenReadyChanged below.
        val player =
            ExoPlayer.Builder(this)
                .setAudioAttributes(audioAttributes, true)
                .setHandleAudioBecomingNoisy(true)
                .build()
                .apply { repeatMode = Player.REPEAT_MODE_ONE }

        player.addListener(
            object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (applying) return
                    // The player went idle outside applyState while the state still says playing,
                    // for example after a stop command from a controller, so the shared state is
                    // stopped to match.
                    if (playbackState == Player.STATE_IDLE && SoothePlayer.state.value.playing) {
                        SoothePlayer.stop()
                    }
                }

                override fun onPlayWhenReadyChanged(
                    playWhenReady: Boolean,
                    reason: Int,
                ) {
                    // Only a switch to not playing is handled here; switching on always comes from
                    // applyState calling play().
                    if (applying || playWhenReady) return
                    val logical = SoothePlayer.state.value.playing
                    val fromUser =
                        reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST ||
                            reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS ||
                            reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY
                    // Only these three reasons become a logical pause, so a paused notification or
                    // focus loss is reflected in the shared state as well.
                    if (logical && fromUser) SoothePlayer.pause()
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // During a takeover the mix player keeps sounding until the main player
                    // reports playing, then it is cleared, so the handover has no silent gap; the
                    // usual follow rule is skipped meanwhile.
                    if (promotingMix) {
                        if (isPlaying) clearMixPlayer()
                        return
                    }
                    // 副轨跟随主轨播放状态，主轨停播时副轨不单独继续
                    mixPlayer.playWhenReady = isPlaying && mixPlayer.mediaItemCount > 0
                }

                override fun onPlayerError(error: PlaybackException) {
                    AppLog.e(TAG, "助眠播放失败", error)
                    SoothePlayer.stop()
                }
            },
        )

        mediaSession =
            MediaSession.Builder(this, player)
                .setCallback(SootheSessionCallback())
                .setSessionActivity(mainActivityPendingIntent())
                .build()

        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this)
                .setChannelId(CHANNEL_ID)
                .setChannelName(R.string.soothe_channel_name)
                .setNotificationIdProvider { NOTIFICATION_ID }
                .build()
                .apply {
                    setSmallIcon(R.drawable.ic_soothe)
                },
        )
        // setShowNotificationForIdlePlayer(2) (never) is media3 1.6+; 1.5.1 already hides the idle player's notification.

        // Applies the current value before collecting. applyState compares the loaded items before
        // changing them, so applying the same state again only resets volumes and calls play.
        applyState(SoothePlayer.state.value)
        scope.launch { SoothePlayer.state.collect { applyState(it) } }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start while playing re-posts the placeholder foreground notification under the
        // shared notification id.
        if (SoothePlayer.state.value.playing) startPlaceholderForeground()
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return mediaSession
    }

    override fun onDestroy() {
        // Cancelled first, so no state emission can reach applyState once the players are
        // released.
        scope.cancel()
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        mixPlayer.release()
        super.onDestroy()
    }

    private fun applyState(st: SootheState) {
        val session = mediaSession ?: return
        val player = session.player
        applying = true
        try {
            // When not playing, both players are emptied, the notification is removed and the
            // service stops itself; a later start rebuilds everything in onCreate.
            if (!st.playing) {
                clearMixPlayer()
                // Skips stop and clear when the main player is already empty and not set to play.
                if (player.mediaItemCount > 0 || player.playWhenReady) {
                    player.stop()
                    player.clearMediaItems()
                }
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return
            }

            val item = sootheMediaItem(st)
            val currentMain = player.currentMediaItem
            val currentMix = mixPlayer.currentMediaItem
            // 副轨被移除且副轨正在播放同一音轨时，由主轨从副轨位置接续
            val shouldPromoteMix =
                st.mixTrackId == null &&
                    mixPlayer.isPlaying &&
                    currentMix?.mediaId == item.mediaId &&
                    currentMix.localConfiguration?.uri == item.localConfiguration?.uri

            // A takeover that no longer qualifies, for instance because a new mix track was
            // chosen, is abandoned and the mix player is cleared before continuing.
            if (promotingMix && !shouldPromoteMix) {
                clearMixPlayer()
            }
            promotingMix = shouldPromoteMix

            player.volume = st.volume
            // During a takeover the mix player carries the main track, so it uses the main volume:
            // with volume 0.8 and mixVolume 0.3 it plays at 0.8.
            mixPlayer.volume = if (promotingMix) st.volume else st.mixVolume

            // The main item is reloaded only when its id or uri changes; a title-only change
            // replaces the metadata in place, without re-preparing, so the position is kept.
            if (
                currentMain?.mediaId != item.mediaId ||
                currentMain.localConfiguration?.uri != item.localConfiguration?.uri
            ) {
                // Example: the mix player is at 42000 ms on the same track, so the main player
                // starts at 42000 ms; otherwise TIME_UNSET uses the default start position.
                val startPosition =
                    if (promotingMix) {
                        mixPlayer.currentPosition
                    } else {
                        C.TIME_UNSET
                    }
                player.setMediaItem(item, startPosition)
                player.prepare()
            } else if (currentMain.mediaMetadata != item.mediaMetadata) {
                player.replaceMediaItem(player.currentMediaItemIndex, item)
            }

            // applyMix is skipped during a takeover because mixTrackId is null there and it would
            // clear the mix player before the main player sounds.
            if (!promotingMix) {
                applyMix(st)
            }
            player.play()
            // If the main player already reports playing, the takeover ends now; otherwise
            // onIsPlayingChanged ends it later.
            if (player.isPlaying && promotingMix) clearMixPlayer()
            if (!promotingMix) {
                mixPlayer.playWhenReady = player.isPlaying && mixPlayer.mediaItemCount > 0
            }
        } finally {
            applying = false
        }
    }

    private fun applyMix(st: SootheState) {
        val mixId = st.mixTrackId
        // No mix track, or one still waiting for its recording, leaves the mix player empty.
        if (mixId == null || st.waitingForMixRecording) {
            clearMixPlayer()
            return
        }
        val mixUri = sootheMediaUri(mixId, st.mixLocalPath)
        val currentMix = mixPlayer.currentMediaItem
        // Same id and uri means the mix is already loaded, so it is not restarted.
        if (currentMix?.mediaId == mixId && currentMix.localConfiguration?.uri == mixUri) return
        mixPlayer.setMediaItem(
            MediaItem.Builder()
                .setMediaId(mixId)
                .setUri(mixUri)
                .build(),
        )
        mixPlayer.prepare()
    }

    private fun clearMixPlayer() {
        // Reset even when the player is already empty, so the listener's follow rule applies
        // again.
        promotingMix = false
        if (mixPlayer.mediaItemCount == 0) return
        mixPlayer.pause()
        mixPlayer.stop()
        mixPlayer.clearMediaItems()
    }

    /**
     * Blank titles fall back to the localized track names; the mix title is null when there is no
     * mix track.
     */
    private fun sootheMediaTitle(st: SootheState): String {
        val loc = forAppLanguage(this)
        val main = st.trackTitle.ifBlank { loc.getString(sootheTrackDisplayNameRes(st.trackId)) }
        val mixTitle =
            st.mixTrackId?.let { mixId ->
                st.mixTrackTitle.ifBlank { loc.getString(sootheTrackDisplayNameRes(mixId)) }
            }
        return formatSootheDisplayTitle(main, mixTitle)
    }

    private fun sootheMediaUri(
        trackId: String,
        localPath: String?,
    ): Uri {
        // Recording tracks play from their local file and need a path; a null path throws
        // IllegalStateException via error(). Built-in tracks use an android.resource uri built
        // from the raw resource id.
        return if (isSootheRecordingTrack(trackId)) {
            val path = localPath ?: error("录音文件不存在")
            Uri.fromFile(File(path))
        } else {
            "android.resource://$packageName/${sootheRawRes(trackId)}".toUri()
        }
    }

    /**
     * The mediaId is the track id, which applyState and the takeover check compare together with
     * the uri.
     */
    private fun sootheMediaItem(st: SootheState): MediaItem {
        val loc = forAppLanguage(this)
        return MediaItem.Builder()
            .setMediaId(st.trackId)
            .setUri(sootheMediaUri(st.trackId, st.localPath))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(sootheMediaTitle(st))
                    .setArtist(loc.getString(R.string.soothe_artist))
                    .build(),
            )
            .build()
    }

    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java)!!
        // The channel is created only once, so its localized name is fixed at first creation;
        // IMPORTANCE_LOW keeps it without sound.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                forAppLanguage(this).getString(R.string.soothe_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

    private fun startPlaceholderForeground() {
        val loc = forAppLanguage(this)
        val notification: Notification =
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_soothe)
                .setContentTitle(loc.getString(R.string.soothe_artist))
                .setContentText(sootheMediaTitle(SoothePlayer.state.value))
                .setOngoing(true)
                .setSilent(true)
                .setContentIntent(mainActivityPendingIntent())
                .build()
        // From API 34 the media-playback foreground type must be passed; the same id as the media
        // notification lets that notification replace this placeholder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun mainActivityPendingIntent(): PendingIntent {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent that is
        // updated to the latest launch intent.
        return PendingIntent.getActivity(
            this,
            0,
            SootheLaunch.activityIntent(this),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private inner class SootheSessionCallback : MediaSession.Callback {
        @OptIn(UnstableApi::class)
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): MediaSession.ConnectionResult {
            // Adds the custom stop command that the stop button below sends.
            val sessionCommands =
                MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                    .add(SessionCommand(ACTION_STOP, Bundle.EMPTY))
                    .build()
            // 禁用上一首/下一首，并允许停止
            val playerCommands =
                MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
                    .remove(Player.COMMAND_SEEK_TO_NEXT)
                    .remove(Player.COMMAND_SEEK_TO_PREVIOUS)
                    .remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                    .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                    .add(Player.COMMAND_STOP)
                    .build()
            // The stop button goes in the custom layout and sends ACTION_STOP, which
            // onCustomCommand handles.
            val stopButton =
                CommandButton.Builder(CommandButton.ICON_STOP)
                    .setDisplayName(forAppLanguage(this@SoothePlaybackService).getString(R.string.copy_stop))
                    .setSessionCommand(SessionCommand(ACTION_STOP, Bundle.EMPTY))
                    .setEnabled(true)
                    .build()
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(sessionCommands)
                .setAvailablePlayerCommands(playerCommands)
                .setCustomLayout(ImmutableList.of(stopButton))
                .build()
        }

        @OptIn(UnstableApi::class)
        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            if (customCommand.customAction == ACTION_STOP) {
                // Stopping goes through SoothePlayer, so the resulting state change reaches
                // applyState, which empties the players and stops the service.
                SoothePlayer.stop()
                return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
            }
            return super.onCustomCommand(session, controller, customCommand, args)
        }
    }

    companion object {
        private const val TAG = "SoothePlayback"
        private const val CHANNEL_ID = "soothe_playback"
        /**
         * Shared by the placeholder notification and the media notification provider.
         */
        private const val NOTIFICATION_ID = 2001
        private const val ACTION_STOP = "soothe_stop"
    }
}
