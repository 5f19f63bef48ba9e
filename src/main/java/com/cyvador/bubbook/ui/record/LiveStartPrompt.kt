/*
 * Three-way choice, kept internal to the module, between no prompt, a notification prompt and an
 * overlay prompt.
 */
package com.cyvador.bubbook.ui.record

internal enum class LiveStartPrompt {
    None,
    Notification,
    Overlay,
}
