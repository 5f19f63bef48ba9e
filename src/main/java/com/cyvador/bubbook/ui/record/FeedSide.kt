/*
 * Two-value side marker; @Serializable lets kotlinx.serialization encode it.
 */
package com.cyvador.bubbook.ui.record

import kotlinx.serialization.Serializable

@Serializable
enum class FeedSide {
    LEFT,
    RIGHT,
}
