/*
 * Maps a press and horizontal drag to hue colour strings, emitting once on touch-down and again
 * for each drag move.
 */
package com.cyvador.bubbook.ui.custom

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.cyvador.bubbook.data.custom.CustomTypeColors

suspend fun AwaitPointerEventScope.handleHueDrag(onColor: (String) -> Unit) {
    val first = awaitFirstDown()
    fun emit(x: Float) {
        // Clamping to 0.999 keeps the hue below 360; for example, x at half the width gives 180.
        val hue = (x / size.width).coerceIn(0f, 0.999f) * 360f
        onColor(CustomTypeColors.fromHue(hue))
    }
    emit(first.position.x)
    drag(first.id) { change ->
        emit(change.position.x)
        change.consume()
    }
}
