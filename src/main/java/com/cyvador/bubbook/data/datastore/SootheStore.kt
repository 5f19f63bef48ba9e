/*
 * Stores soothing-sound playback settings in the Preferences DataStore reached through
 * context.sootheDataStore: a primary track, an optional mix track, two volumes and a timer. load
 * reads one snapshot and passes each value through the parse and clamp helpers, using fixed volume
 * defaults when a key is absent. Each setter runs one edit transaction, so keys it changes
 * together are written together; setters that change the primary track also check the stored mix
 * track against it.
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal object SootheStore {
    private val KEY_TRACK = stringPreferencesKey("track")
    private val KEY_MIX_TRACK = stringPreferencesKey("mixTrack")
    private val KEY_VOLUME = floatPreferencesKey("volume")
    private val KEY_MIX_VOLUME = floatPreferencesKey("mixVolume")
    private val KEY_TIMER = intPreferencesKey("timerMinutes")

    suspend fun load(context: Context): SoothePrefs {
        // first() returns the current snapshot only and does not observe later changes.
        val p = context.sootheDataStore.data.first()
        val track = parseSootheTrackId(p[KEY_TRACK])
        // The mix track is parsed against the primary track, so it can come back null.
        val mixTrack = parseSootheMixTrackId(p[KEY_MIX_TRACK], track)
        // Stored volumes are clamped again on read; a missing key yields 0.85 here and 0.65 for
        // the mix.
        val volume = p[KEY_VOLUME]?.let(::clampSootheVolume) ?: 0.85f
        val mixVolume = p[KEY_MIX_VOLUME]?.let(::clampSootheVolume) ?: 0.65f
        return SoothePrefs(
            track,
            parseSootheTimerMinutes(p[KEY_TIMER]),
            mixTrack,
            volume,
            mixVolume
        )
    }

    suspend fun setTrack(context: Context, id: String?) {
        val track = parseSootheTrackId(id)
        context.sootheDataStore.edit {
            it[KEY_TRACK] = track
            // Drop the stored mix track if it is not valid alongside the new primary track.
            if (parseSootheMixTrackId(it[KEY_MIX_TRACK], track) == null) {
                it.remove(KEY_MIX_TRACK)
            }
        }
    }

    /**
     * Unlike setTrack, this always drops the mix track; a null volume leaves the stored primary
     * volume unchanged.
     */
    suspend fun setSingleTrack(context: Context, id: String?, volume: Float? = null) {
        val track = parseSootheTrackId(id)
        context.sootheDataStore.edit {
            it[KEY_TRACK] = track
            volume?.let { value -> it[KEY_VOLUME] = clampSootheVolume(value) }
            it.remove(KEY_MIX_TRACK)
        }
    }

    suspend fun setMixTrack(context: Context, id: String?) {
        context.sootheDataStore.edit {
            // Reading the primary track inside the edit checks the mix against the value in the
            // same transaction.
            val track = parseSootheTrackId(it[KEY_TRACK])
            val mixTrack = parseSootheMixTrackId(id, track)
            if (mixTrack == null) {
                it.remove(KEY_MIX_TRACK)
            } else {
                it[KEY_MIX_TRACK] = mixTrack
            }
        }
    }

    suspend fun setPrimaryVolume(context: Context, volume: Float) {
        context.sootheDataStore.edit { it[KEY_VOLUME] = clampSootheVolume(volume) }
    }

    suspend fun setMixVolume(context: Context, volume: Float) {
        context.sootheDataStore.edit { it[KEY_MIX_VOLUME] = clampSootheVolume(volume) }
    }

    suspend fun applyPreset(context: Context, preset: SootheMixPreset) {
        // A preset outside SOOTHE_MIX_PRESETS throws IllegalArgumentException before anything is
        // written; accepted preset values are stored without clamping.
        require(preset in SOOTHE_MIX_PRESETS) { "未知助眠混搭: ${preset.id}" }
        context.sootheDataStore.edit {
            it[KEY_TRACK] = preset.primaryTrackId
            it[KEY_MIX_TRACK] = preset.secondaryTrackId
            it[KEY_VOLUME] = preset.primaryVolume
            it[KEY_MIX_VOLUME] = preset.secondaryVolume
        }
    }

    suspend fun setTimerMinutes(context: Context, minutes: Int) {
        val timer = parseSootheTimerMinutes(minutes)
        context.sootheDataStore.edit { it[KEY_TIMER] = timer }
    }

    internal suspend fun clearForTest(context: Context) {
        // clear() removes every key in this store.
        context.sootheDataStore.edit { it.clear() }
    }
}

/** 哄睡模块的偏好存储。 */
internal val Context.sootheDataStore: DataStore<Preferences> by preferencesDataStore(name = "soothe")
