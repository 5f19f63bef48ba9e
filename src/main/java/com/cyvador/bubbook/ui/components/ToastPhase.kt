/*
 * Lists four private toast phases: rest, enter, exit and gone.
 */
package com.cyvador.bubbook.ui.components

internal enum class ToastPhase {
    Rest,
    Enter,
    Exit,
    Gone,
}
