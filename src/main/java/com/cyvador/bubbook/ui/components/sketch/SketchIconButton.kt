/*
 * Renders a 44dp circular-feedback icon button with an optional notification dot. The button's
 * semantics carry the accessibility label, and `appClickable` handles the press with a 0.9 scale.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.theme.LocalAppPalette

@Composable
fun SketchIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    testTag: String ,
    showBadge: Boolean,
) {
    val palette = LocalAppPalette.current
    // The 44dp box is the touch and semantics target, while the icon inside is only 22dp, leaving
    // 11dp of padding on each side.
    Box(
        modifier = Modifier
            .size(44.dp)
            .testTag(testTag)
            .semantics { this.contentDescription = contentDescription }
            .appClickable(pressScale = 0.9f, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The description is null here because the enclosing box already supplies it through
        // `semantics`, which keeps screen readers from announcing it twice.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = palette.ink,
        )
        // The 6dp coral dot aligns to the top-end corner of the 44dp box rather than of the icon,
        // so it sits in the padding outside the icon's bounds.
        if (showBadge) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .size(6.dp)
                    .background(palette.coral, CircleShape),
            )
        }
    }
}
