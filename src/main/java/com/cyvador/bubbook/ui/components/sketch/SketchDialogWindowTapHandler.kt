package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Swallows taps so they do not reach the layers underneath.
internal val SketchDialogWindowTapHandler: suspend PointerInputScope.() -> Unit = {
    detectTapGestures(onTap = {})
}
