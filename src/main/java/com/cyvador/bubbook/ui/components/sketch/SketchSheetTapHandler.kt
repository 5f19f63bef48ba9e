package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Swallows taps on the sheet so they do not reach the dismissing scrim.
internal val SketchSheetTapHandler: suspend PointerInputScope.() -> Unit = {
    detectTapGestures(onTap = {})
}
