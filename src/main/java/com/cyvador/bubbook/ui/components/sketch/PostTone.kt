/*
 * Five post color tones, from Yellow through Red.
 */
package com.cyvador.bubbook.ui.components.sketch

enum class PostTone {
    Yellow,
    Pink,
    Green,
    Blue,
    Red,
}
