package com.cyvador.bubbook.ui.record

import androidx.annotation.StringRes
import com.cyvador.bubbook.ui.components.sketch.RingState

/** 环状态 + 状态文案资源。 */
data class RingFace(val state: RingState, @param:StringRes val captionRes: Int)
