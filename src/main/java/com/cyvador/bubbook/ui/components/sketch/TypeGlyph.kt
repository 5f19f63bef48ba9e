/*
 * The glyph of a record type: the custom type's own drawing for "custom", otherwise the type's
 * illustration; a selected glyph sits on a soft accent disc.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/** 记录类型图形；自定义类型需给 [iconKey] 与 [colorHex]。 */
@Composable
fun TypeGlyph(
    typeKey: String,
    size: Dp,
    iconKey: String? = null,
    colorHex: String? = null,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val m = if (selected) modifier.background(LocalAppPalette.current.accentSoft, CircleShape) else modifier
    if (typeKey == "custom" && iconKey != null && colorHex != null) {
        CustomIllustration(iconKey, colorHex, size, m)
    } else {
        Illustration(illustrationFor(typeKey) ?: IllustrationKind.Checklist, size, m)
    }
}
