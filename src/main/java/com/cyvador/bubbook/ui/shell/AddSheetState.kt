/*
 * Keeps the add-record sheet's visibility as Compose snapshot state, so reading visible recomposes
 * its readers, and pairs it with an Animatable progress.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Visibility and animation state of the add-record sheet.
 */
@Stable
class AddSheetState {
    /**
     * Private, so only show() and hide() can change visibility.
     */
    private var visibleState by mutableStateOf(false)
    /** Animation progress of the sheet, starting at 0. */
    val progress = Animatable(0f)
    val visible: Boolean get() = visibleState

    /** Plain flag, not observed by composition. */
    var coverEnter = false
    /**
     * These only flip visibility and never touch progress.
     */
    fun show() { visibleState = true }
    fun hide() { visibleState = false }
}
