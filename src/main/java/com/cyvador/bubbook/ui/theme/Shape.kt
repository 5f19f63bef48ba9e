/*
 * Maps Material 3's five shape sizes onto AppRadius corners, with extraSmall and small sharing xs.
 */
package com.cyvador.bubbook.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes

val appShapes = Shapes(
    extraSmall = RoundedCornerShape(AppRadius.xs),
    small = RoundedCornerShape(AppRadius.xs),
    medium = RoundedCornerShape(AppRadius.sm),
    large = RoundedCornerShape(AppRadius.card),
    extraLarge = RoundedCornerShape(AppRadius.sheet),
)
