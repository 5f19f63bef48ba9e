/*
 * Three primary button styles: Accent, Ghost and Danger.
 */
package com.cyvador.bubbook.ui.components.sketch

enum class PrimaryStyle {
    Accent,
    Ghost,
    Danger,
}
