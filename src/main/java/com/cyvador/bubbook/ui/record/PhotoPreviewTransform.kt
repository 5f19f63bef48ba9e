/*
 * Pure math for a full-screen photo preview. Callers pass each result back in as the next current
 * scale or offset. Tap hit-testing undoes the current zoom and pan before checking the tap against
 * the Fit-sized photo. One near-1 threshold decides "zoomed" everywhere.
 */
package com.cyvador.bubbook.ui.record

/**
 * 全屏预览的缩放 / 平移 / 复位判定——纯函数，与 Compose 解耦。
 *
 * 设计要点：
 *  - `scale` 始终 [1f, MAX_SCALE]，pinch / double-tap 统一过此处。
 *  - `offset` 在未放大时强制归零（复位），否则按 (scale - 1) * 半宽 的可平移范围夹紧，
 *    避免照片被拖出屏。
 *  - 「点非照片区域关闭」判定用 hitsPhoto + isZoomed：放大状态下点到照片区域不关闭。
 */
object PhotoPreviewTransform {
    const val MIN_SCALE = 1f
    const val MAX_SCALE = 5f
    const val DOUBLE_TAP_SCALE = 2.5f

    /** 缩放判定阈值——超出 [MIN_SCALE] 不到此值视为「未放大」。 */
    private const val IDLE = 0.01f

    /**
     * Scales up to 1.01 still count as unzoomed. So a pinch that ends at 1.005 still jumps to 2.5
     * on double-tap and gets its offset reset to zero.
     */
    private fun isZoomed(scale: Float): Boolean = scale > MIN_SCALE + IDLE

    /** 双击：已放大时回到适应屏幕（1f）；未放大时跳到 [DOUBLE_TAP_SCALE]。 */
    fun toggleScale(current: Float): Float =
        if (isZoomed(current)) MIN_SCALE else DOUBLE_TAP_SCALE

    /**
     * zoomChange multiplies the current scale, so 2 × 3 = 6 clamps to 5 and 1.2 × 0.5 = 0.6 clamps
     * to 1.
     */
    fun scale(current: Float, zoomChange: Float): Float =
        (current * zoomChange).coerceIn(MIN_SCALE, MAX_SCALE)

    /**
     * 把当前偏移 [offsetX]/[offsetY] 加上平移 [panX]/[panY] 后夹紧到可移动范围。
     * 未放大时强制归零，确保复位后照片居中。
     */
    fun offset(
        scale: Float,
        offsetX: Float,
        offsetY: Float,
        panX: Float,
        panY: Float,
        viewportW: Float,
        viewportH: Float,
    ): Pair<Float, Float> {
        if (!isZoomed(scale)) return 0f to 0f
        // The scaled photo overhangs the viewport by (scale − 1) × width, split across both sides.
        // For example, width 1000 at scale 3 allows x in [−1000, 1000].
        val maxX = (viewportW * (scale - 1f) / 2f).coerceAtLeast(0f)
        val maxY = (viewportH * (scale - 1f) / 2f).coerceAtLeast(0f)
        return (offsetX + panX).coerceIn(-maxX, maxX) to
            (offsetY + panY).coerceIn(-maxY, maxY)
    }

    /**
     * 判定布局坐标 ([tapX], [tapY]) 是否落在已缩放到 ContentScale.Fit 的照片区域内。
     *
     * @param layoutLeft/Top   layout 内容区域左上在全局坐标系的位置
     * @param layoutW/H        layout 内容区域宽高
     * @param imageW/H         bitmap 真实宽高（决定 Fit 后照片显示大小）
     * @param scale            当前缩放
     * @param offsetX/Y        当前偏移
     */
    fun tapHitsPhoto(
        tapX: Float,
        tapY: Float,
        layoutLeft: Float,
        layoutTop: Float,
        layoutW: Float,
        layoutH: Float,
        imageW: Float,
        imageH: Float,
        scale: Float,
        offsetX: Float,
        offsetY: Float,
    ): Boolean {
        // A layout that has not been measured counts as a miss, which also keeps fitSize from
        // dividing by a zero height.
        if (layoutW <= 0f || layoutH <= 0f) return false
        // 1) 反向仿射：把点击坐标映射回未缩放、未平移时的坐标
        val centerX = layoutLeft + layoutW / 2f
        val centerY = layoutTop + layoutH / 2f
        // Undoes the translation, then the scaling about the layout center. A tap 300 px right of
        // center at scale 3 with no offset maps to 100 px right of center.
        val layoutPivotX = (tapX - offsetX - centerX) / scale + centerX
        val layoutPivotY = (tapY - offsetY - centerY) / scale + centerY

        // 2) Fit 后照片在 layout 内的实际占位
        val (fitW, fitH) = fitSize(layoutW, layoutH, imageW, imageH)
        val photoLeft = layoutLeft + (layoutW - fitW) / 2f
        val photoTop = layoutTop + (layoutH - fitH) / 2f
        return layoutPivotX in photoLeft..(photoLeft + fitW) &&
            layoutPivotY in photoTop..(photoTop + fitH)
    }

    /** 0、负数或非有限的图片尺寸视为 Fit 后填满 layoutW/H，避免除零。 */
    private fun fitSize(layoutW: Float, layoutH: Float, imageW: Float, imageH: Float): Pair<Float, Float> {
        if (imageW <= 0f || imageH <= 0f || !imageW.isFinite() || !imageH.isFinite()) {
            return layoutW to layoutH
        }
        // A 4000×3000 image in a 1000×2000 layout has a ratio of 1.33, which is above 0.5, so it
        // fits as 1000×750.
        val imageRatio = imageW / imageH
        val layoutRatio = layoutW / layoutH
        return if (imageRatio > layoutRatio) {
            // 图片更宽——按宽度撑满，上下留白
            layoutW to (layoutW / imageRatio)
        } else {
            // 图片更高（或同比例）——按高度撑满，左右留白
            (layoutH * imageRatio) to layoutH
        }
    }

    /**
     * 「点非照片区域关闭」协调：
     *  - 没命中照片 → 关闭
     *  - 命中但放大 → 不关闭
     *  - 命中且未放大 → 关闭
     */
    fun shouldDismissOnTap(hitsPhoto: Boolean, scale: Float): Boolean =
        !hitsPhoto || !isZoomed(scale)
}
