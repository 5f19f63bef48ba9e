/*
 * Converts the crop dialog's gestures into geometry. A base scale makes the image cover the crop
 * circle, a clamped user zoom multiplies into a total scale, and pan offsets are clamped so no
 * empty area shows inside the circle. The visible square is then mapped back to image pixels.
 * Callers compute baseCoverScale once per bitmap and diameter and clamp zoom and offset on each
 * gesture. At export they pass the same total scale and offsets to cropRectInImage, then give its
 * result to toPixelRect.
 */
package com.cyvador.bubbook.ui.components

import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * 头像裁剪画布的纯几何：图片铺满圆心、用户缩放、拖拽位移与导出方形取景框。
 *
 * 缩放语义：`totalScale = baseCover * userScale`，位图在容器中心绘制。
 *
 * - `baseCover` 为铺满圆取景框的最小缩放，见 [baseCoverScale]。
 * - `userScale` 为捏合调整值，见 [clampUserScale]。
 * - 平移偏移 `(offsetX, offsetY)` 相对容器圆心，见 [clampOffset]。
 *
 * 坐标换算见 [cropRectInImage]（显示坐标→图像像素）与 [toPixelRect]（Float→Int 裁剪）。
 */
object AvatarCropLogic {

    /** 用户可调额外倍率上限 */
    private const val MAX_USER_SCALE: Float = 5f

    /** 用户可调额外倍率下限 */
    private const val MIN_USER_SCALE: Float = 1f

    /**
     * 图片铺满裁剪圆直径所需的最小缩放。
     * @param imageWidth 位图宽（px）
     * @param imageHeight 位图高（px）
     * @param cropDiameter 裁剪圆直径
     * @throws IllegalArgumentException 任一尺寸或直径非正
     * @return 铺满裁剪圆的最小缩放
     */
    fun baseCoverScale(imageWidth: Float, imageHeight: Float, cropDiameter: Float): Float {
        require(imageWidth > 0f && imageHeight > 0f) { "图片尺寸必须为正" }
        require(cropDiameter > 0f) { "裁剪直径必须为正" }
        // Taking the larger ratio makes the shorter side fill the diameter. For a 400x200 image
        // and diameter 100, scaleW is 0.25 and scaleH is 0.5, so 0.5 wins and the image is shown
        // at 200x100.
        val scaleW = cropDiameter / imageWidth
        val scaleH = cropDiameter / imageHeight
        return max(scaleW, scaleH)
    }

    /**
     * 用户捏合调整值钳位到 [MIN_USER_SCALE]～[MAX_USER_SCALE]。
     * @throws IllegalArgumentException 缩放范围非法
     * @return 钳位后的缩放
     */
    fun clampUserScale(userScale: Float, minUserScale: Float = MIN_USER_SCALE, maxUserScale: Float = MAX_USER_SCALE): Float {
        // This check rejects a non-positive minimum and an inverted range before coerceIn runs.
        require(minUserScale > 0f && maxUserScale >= minUserScale) { "缩放范围非法" }
        return userScale.coerceIn(minUserScale, maxUserScale)
    }

    /**
     * 总缩放：`baseCover * userScale`。
     */
    fun totalScale(baseCover: Float, userScale: Float): Float = baseCover * userScale

    /**
     * 把平移偏移钳位在不留白的安全范围内（相对容器圆心）。
     *
     * 图尺寸 `(imageWidth * totalScale, imageHeight * totalScale)`；可平移最大距离仅在该方向超出裁剪直径时 > 0。
     * @param offsetX x 偏移（相对容器圆心）
     * @param offsetY y 偏移（相对容器圆心）
     * @param imageWidth 位图宽（px）
     * @param imageHeight 位图高（px）
     * @param totalScale 总缩放
     * @param cropDiameter 裁剪圆直径
     * @throws IllegalArgumentException 总缩放非正
     * @return 钳位后的 (x, y) 偏移
     */
    fun clampOffset(
        offsetX: Float,
        offsetY: Float,
        imageWidth: Float,
        imageHeight: Float,
        totalScale: Float,
        cropDiameter: Float,
    ): Pair<Float, Float> {
        require(totalScale > 0f) { "总缩放必须为正" }
        val displayedW = imageWidth * totalScale
        val displayedH = imageHeight * totalScale
        val halfCrop = cropDiameter / 2f
        // Each axis may move only by how far half the displayed size exceeds the crop radius. With
        // 200x100 displayed and diameter 100, maxOffsetX is 50 and maxOffsetY is 0, so vertical
        // dragging is locked.
        val maxOffsetX = max(0f, displayedW / 2f - halfCrop)
        val maxOffsetY = max(0f, displayedH / 2f - halfCrop)
        return offsetX.coerceIn(-maxOffsetX, maxOffsetX) to offsetY.coerceIn(-maxOffsetY, maxOffsetY)
    }

    /**
     * 取景框在图像像素坐标系的裁剪矩形（浮点，未对齐）。
     *
     * 取景框中心换算到图像像素：
     *
     * ```
     * cropSizePx  = cropDiameter / totalScale
     * cropCenterX = imageWidth/2  - offsetX / totalScale
     * cropCenterY = imageHeight/2 - offsetY / totalScale
     * ```
     *
     * [toPixelRect] 做 rint/clamp 转 Int。imageWidth / imageHeight 为位图尺寸（px）。
     *
     * @throws IllegalArgumentException 总缩放非正
     */
    fun cropRectInImage(
        imageWidth: Float,
        imageHeight: Float,
        totalScale: Float,
        offsetX: Float,
        offsetY: Float,
        cropDiameter: Float,
        ): CropRect {
        require(totalScale > 0f) { "总缩放必须为正" }
        // Dividing by totalScale turns display distances into image pixels. In the same example,
        // scale 0.5 gives cropInImage 200: offsetX 50 gives left 200-100-100 = 0, and offsetX -50
        // gives left 200, which equals the upper bound 400-200.
        val cropInImage = cropDiameter / totalScale
        val halfCrop = cropInImage / 2f
        // The max(0, ...) upper bounds stop coerceIn from getting an inverted range when the crop
        // is larger than the image. In that case size is capped at the image's shorter side.
        return CropRect(
            left = (imageWidth / 2f - offsetX / totalScale - halfCrop)
                .coerceIn(0f, max(0f, imageWidth - cropInImage)),
            top = (imageHeight / 2f - offsetY / totalScale - halfCrop)
                .coerceIn(0f, max(0f, imageHeight - cropInImage)),
            size = min(cropInImage, min(imageWidth, imageHeight)),
        )
    }

    /**
     * 把 [cropRectInImage] 结果转为可安全切片的整数像素（rint 后钳位）。size 保证不越图且至少为 1。
     */
    fun toPixelRect(rect: CropRect, imageWidthPx: Int, imageHeightPx: Int): PixelCropRect {
        // kotlin.math.round rounds ties to the even integer, and the size is never below 1.
        val cropSizePx = kotlin.math.max(1, round(rect.size).toInt())
        // Left and top are clamped to the last valid column and row, so the slice always starts
        // inside the bitmap.
        val left = round(rect.left).toInt().coerceIn(0, kotlin.math.max(0, imageWidthPx - 1))
        val top = round(rect.top).toInt().coerceIn(0, kotlin.math.max(0, imageHeightPx - 1))
        // The size shrinks so the square stays inside the bitmap. For example, width 400, left 201
        // and a rounded size of 200 gives 199.
        return PixelCropRect(
            left = left,
            top = top,
            size = kotlin.math.max(1, minOf(cropSizePx, imageWidthPx - left, imageHeightPx - top)),
        )
    }
}
