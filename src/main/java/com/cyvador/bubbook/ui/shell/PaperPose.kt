/*
 * Holds the pose of a paper-page animation; only phase and progress are Compose state, so writing
 * the other fields alone triggers no recomposition.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 纸页姿态：phase 与 progress 为可观察状态，其余为普通字段。
 */
internal class PaperPose {
    var movingId: String? = null
    var anchorId: String? = null
    var drop: Boolean = false
    /** 动画进度，初始为 1。 */
    val progress = mutableFloatStateOf(1f)
    var phase: PaperPhase by mutableStateOf(PaperPhase.Idle)
}
