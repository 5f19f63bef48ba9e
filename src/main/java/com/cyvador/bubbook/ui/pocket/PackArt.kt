/*
 * Draws the pack icon. PackMark checks its arguments, builds an optional click-and-tag modifier,
 * then draws either a dashed empty slot or a PackGlyph. PackGlyph draws a hand-drawn sketch when
 * PackKinds gives a custom key. Otherwise it draws an illustration looked up by enum name. Lookups
 * that fail in packIllustration or packSketchFillKind throw instead of falling back.
 */
package com.cyvador.bubbook.ui.pocket

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.cyvador.bubbook.data.pack.PackKinds
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.CustomIllustration
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.illustrationFill
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/** 图标 id 转 IllustrationKind（未知则报错）。仅无自定义手绘 key 时使用。 */
fun packIllustration(icon: String): IllustrationKind =
    IllustrationKind.entries.firstOrNull { it.name == icon } ?: error("未知出门包图标: $icon")

/**
 * 出门包图标。图标带自定义手绘 key 时画 CustomIllustration，
 * 否则回退点彩 Illustration。
 */
@Composable
fun PackGlyph(icon: String, size: Dp, modifier: Modifier = Modifier) {
    // A non-null custom key selects the hand-drawn branch, and the raw icon id is then never
    // matched against IllustrationKind.
    val customKey = PackKinds.customSketchKey(icon)
    if (customKey == null) {
        // The name match is exact and case-sensitive, so an id that has no custom key and matches
        // no enum entry throws here.
        Illustration(packIllustration(icon), size = size, modifier = modifier)
    } else {
        val p = LocalAppPalette.current
        // The fill comes from the key's mapped kind and the palette's night flag; for example
        // "car" maps to Moon, and an unmapped key throws.
        CustomIllustration(
            customKey,
            "",
            size = size,
            modifier = modifier,
            fill = illustrationFill(packSketchFillKind(customKey), p.night),
        )
    }
}

/** 出门包手绘图标 key → 底色所用的 IllustrationKind。 */
fun packSketchFillKind(key: String): IllustrationKind = when (key) {
    "book", "cloud", "car" -> IllustrationKind.Moon
    "smile", "sparkles", "utensils" -> IllustrationKind.Sun
    "leaf", "footprints" -> IllustrationKind.Stroller
    "heart", "flower", "apple", "music" -> IllustrationKind.Drop
    "house", "pencil" -> IllustrationKind.Diaper
    "cup", "timer" -> IllustrationKind.Bottle
    "star" -> IllustrationKind.Sun
    else -> error("未知出门包手绘图标: $key")
}

/**
 * 出门包图标的统一入口：[icon] 为 null 时画虚线占位框，否则画 [PackGlyph]。
 * 可点的（[onClick] 非 null）必须带 [testTag]。[size] 决定图标边长。
 */
@Composable
fun PackMark(
    icon: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    testTag: String? = null,
) {
    // Passing onClick without testTag throws IllegalStateException before anything is drawn.
    check(onClick == null || testTag != null) { "可点的出门包图标必须有 testTag" }
    PackKinds.requireIcon(icon)
    // The testTag!! below cannot fail because the check above rules out a null tag whenever
    // onClick is set.
    val gestureModifier = if (onClick != null) {
        Modifier
            .appClickable(onClick = onClick)
            .testTag(testTag!!)
    } else {
        Modifier
    }
    // The gesture modifier goes after the caller's modifier in both branches.
    if (icon == null) {
        // 空位画 Ink3 虚线圆角框占位
        val p = LocalAppPalette.current
        Box(
            modifier
                .then(gestureModifier)
                .size(size)
                .drawBehind {
                    // The dash pattern of 6 on, 5 off is in raw pixels, while the corner radius
                    // and stroke width scale with density.
                    drawRoundRect(
                        color = p.ink3,
                        cornerRadius = CornerRadius(8.dp.toPx()),
                        style = Stroke(width = 1.4.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f))),
                    )
                },
        )
    } else {
        // This Box has no explicit size and wraps the glyph, which is drawn at the given size.
        Box(
            modifier.then(gestureModifier),
        ) {
            PackGlyph(icon, size = size)
        }
    }
}
