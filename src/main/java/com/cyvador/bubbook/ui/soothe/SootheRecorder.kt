/*
 * Runs at most one MediaRecorder session per instance. start sets up a 16 kHz mono 32 kbps AAC
 * recorder capped at 90 seconds, stop ends it and checks the file, and cancel throws it away. A
 * non-null recorder and output mark an active session. Every public method is synchronized, but
 * the max-duration callback only sets a flag that stop reads, so stop does not stop an already
 * stopped recorder.
 */
package com.cyvador.bubbook.ui.soothe

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import com.cyvador.bubbook.data.soothe.SootheRecordingLimits
import com.cyvador.bubbook.data.sync.StorageAudioMime
import java.io.File
import java.io.IOException

/** Records mono AAC audio from the microphone into an MPEG-4 file. */
class SootheRecorder(private val context: Context) {
  private var recorder: MediaRecorder? = null
  private var output: File? = null
  private var startedAtElapsed: Long = 0L

  /**
   * Set from the info listener, which does not hold the instance lock, hence volatile.
   */
  @Volatile
  private var autoStopped: Boolean = false

  @Synchronized
  @Throws(IOException::class)
  fun start(outputFile: File, onMaxDuration: () -> Unit) {
    // A second start without stop or cancel throws IllegalStateException.
    check(recorder == null) { "正在录音" }

    val parent: File = checkNotNull(outputFile.parentFile) { "录音目录无效" }
    check(parent.isDirectory || parent.mkdirs()) { "无法创建录音目录" }

    val r = createRecorder()
    try {
      r.setAudioSource(MediaRecorder.AudioSource.MIC)
      r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      r.setAudioSamplingRate(SootheRecordingLimits.SAMPLE_RATE_HZ)
      r.setAudioChannels(SootheRecordingLimits.CHANNELS)
      r.setAudioEncodingBitRate(SootheRecordingLimits.BIT_RATE)
      r.setOutputFile(outputFile.absolutePath)
      r.setMaxDuration(90_000)
      r.setOnInfoListener { _, what, _ ->
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
          autoStopped = true
          onMaxDuration()
        }
      }
      r.prepare()
      r.start()
    } catch (e: Throwable) {
      r.release()
      throw e
    }

    // Assigned only after start succeeds, so a failed prepare or start leaves no active session.
    recorder = r
    output = outputFile
    autoStopped = false
    startedAtElapsed = SystemClock.elapsedRealtime()
  }

  @Synchronized
  fun elapsedMs(): Long = if (recorder == null) 0L else SystemClock.elapsedRealtime() - startedAtElapsed

  /**
   * Stops recording and returns the file, or null when not recording.
   * The file is deleted and the error rethrown when it is too short or not savable.
   */
  @Synchronized
  fun stop(): SootheRecordedFile? {
    val r = recorder ?: return null
    val out = checkNotNull(output) { "录音文件缺失" }
    // Read before the reset below, which clears the flag for the next session.
    val reachedMax: Boolean = autoStopped

    recorder = null
    output = null
    autoStopped = false

    // After reaching the maximum duration the recorder has already stopped itself.
    // Otherwise stop() throws when nothing usable was recorded.
    if (!reachedMax) {
      try {
        r.stop()
      } catch (e: RuntimeException) {
        out.delete()
        throw IllegalStateException("录音太短", e)
      } finally {
        r.release()
      }
    } else {
      r.release()
    }

    // Clamped to the 90 s cap; a stop arriving 91,200 ms after start reports 90,000.
    val elapsed: Long = (SystemClock.elapsedRealtime() - startedAtElapsed).coerceAtMost(90_000L)
    val size: Long = out.length()
    try {
      SootheRecordingLimits.requireSavable(elapsed, size)
      // Rejects files whose content is not recognised audio.
      StorageAudioMime.fromBytes(out.readBytes())
    } catch (e: Throwable) {
      out.delete()
      throw e
    }
    return SootheRecordedFile(
      file = out,
      durationMs = elapsed,
      sizeBytes = size,
    )
  }

  /** Stops recording and deletes the file. */
  @Synchronized
  fun cancel() {
    val r = recorder
    val out = output
    recorder = null
    output = null
    autoStopped = false

    // Null when no session is active, so cancel then only resets state.
    r?.let {
      // stop() may throw right after start; the file is discarded anyway.
      try {
        it.stop()
      } catch (ignored: RuntimeException) {
      }
      it.release()
    }
    out?.delete()
  }

  @Suppress("DEPRECATION")
  private fun createRecorder(): MediaRecorder =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      MediaRecorder(context)
    } else {
      MediaRecorder()
    }
}
