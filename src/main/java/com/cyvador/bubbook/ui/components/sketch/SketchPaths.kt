/*
 * Holds an icon's path strings and the offset at which they are drawn, with optional blush strokes
 * and one overlay layer.
 */
package com.cyvador.bubbook.ui.components.sketch

/**
 * 图标的「纯路径」数据，绘制时平移到 (tx,ty)。
 *
 * @param fills   实心填充路径
 * @param strokes 描边路径（轮廓/边框/细节线）
 * @param tx      平移 x
 * @param ty      平移 y
 * @param blush   腮红描边路径
 * @param overlay 叠层插画的唯一内嵌层；该层不能再带叠层或腮红
 */
class SketchPaths(
    val fills: List<String>,
    val strokes: List<String>,
    val tx: Float = 2.5f,
    val ty: Float = 2.5f,
    val blush: List<String> = emptyList(),
    val overlay: SketchPaths? = null,
) {
    init {
        // The overlay may not carry its own overlay or blush; a violation throws
        // IllegalStateException at construction.
        check(overlay == null || (overlay.overlay == null && overlay.blush.isNullOrEmpty())) {
            "叠层插画只支持一层且不带腮红"
        }
    }
}
