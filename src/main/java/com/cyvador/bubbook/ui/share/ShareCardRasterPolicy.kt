/*
 * Lays out one child on a fixed 2160×2880 canvas, then scales it to fill whatever size the host
 * allows.
 */
package com.cyvador.bubbook.ui.share

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/** 以 2160×2880 排版，再按宿主约束的宽高分别缩放，从左上角铺满。 */
internal object ShareCardRasterPolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // single() throws unless there is exactly one child, and fixed constraints force the
        // canvas size whatever the host offers.
        val placeable = measurables.single().measure(
            Constraints.fixed(
                2160,
                2880,
            ),
        )
        check(
            placeable.width == 2160 &&
                placeable.height == 2880,
        ) {
            "分享图排版 ${placeable.width}×${placeable.height}，不是 2160×2880"
        }
        return layout(constraints.maxWidth, constraints.maxHeight) {
            placeable.placeWithLayer(0, 0, 0f) {
                // Each axis scales on its own, so a 1080×1440 host gives 0.5 and 0.5, while a host
                // that is not 3:4 stretches the card.
                scaleX = constraints.maxWidth.toFloat() / placeable.width.toFloat()
                scaleY = constraints.maxHeight.toFloat() / placeable.height.toFloat()
                // Scaling about the top-left corner keeps the content at the origin instead of
                // shifting it.
                transformOrigin = TransformOrigin(0f, 0f)
            }
        }
    }
}
