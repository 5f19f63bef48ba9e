package com.cyvador.bubbook.ui.shell

import androidx.compose.runtime.withFrameNanos
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/** 纸人动画帧循环：按帧推进 progress，结束时若仍是当前任务则回到 Idle。 */
internal suspend fun paperPoseAnimation(
    baseDurationMs: Int,
    pose: PaperPose,
    myJob: Ref.ObjectRef<Job?>,
    jobRef: Ref.ObjectRef<Job?>,
) {
    // Skips one frame so the start time comes from the next frame's timestamp.
    withFrameNanos { }
    val start = withFrameNanos { it }
    // A duration of 300 ms gives 300,000,000 ns, and the loop stops once that much time has passed
    // since start.
    val durationNs = baseDurationMs * 1_000_000L
    var now = start
    while (true) {
        val elapsed = now - start
        if (elapsed >= durationNs) break
        pose.progress.floatValue = (elapsed / durationNs.toFloat()).coerceIn(0f, 1f)
        now = withFrameNanos { it }
    }
    pose.progress.floatValue = 1f
    // Resets to Idle only if no newer job has taken this one's place in jobRef.
    if (myJob.element === jobRef.element) pose.phase = PaperPhase.Idle
}
