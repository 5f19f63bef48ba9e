/*
 * Stores record photos and downsizes them. persistMediaVersion copies a stream into a uniquely
 * named file. shrinkRecordPhotoInPlace then reads the bounds and EXIF orientation and decodes with
 * a power-of-two sample. It turns the bitmap upright, scales it to fittedEdgeSize and overwrites
 * the file as JPEG. Each bitmap that a new one replaces is recycled at once.
 */
@file:JvmName("LocalMediaKt")

package com.cyvador.bubbook.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import kotlin.math.roundToInt

const val RECORD_PHOTO_MAX_EDGE_PX = 2048

const val RECORD_PHOTO_JPEG_QUALITY = 85

internal fun persistMediaVersion(directory: File, name: String, input: InputStream): File =
    input.use { stream ->
        check(directory.isDirectory || directory.mkdirs()) { "无法创建媒体目录" }
        // Example: "photo.jpg" becomes "photo-" plus a unique number plus ".jpg". A name with no
        // dot uses the whole name for both parts.
        val file = File.createTempFile(
            name.substringBeforeLast('.') + "-",
            "." + name.substringAfterLast('.'),
            directory,
        )
        try {
            file.outputStream().use(stream::copyTo)
        } catch (e: Throwable) {
            // A failed copy deletes the partial file before rethrowing, and use still closes the
            // input.
            file.delete()
            throw e
        }
        file
    }

/**
 * 把记录照片原地压缩：长边超过 [RECORD_PHOTO_MAX_EDGE_PX] 时按 EXIF 方向旋正、
 * 缩到长边恰为该值，再以 JPEG 重写；未超过则保持原样。
 */
@Throws(FileNotFoundException::class)
internal fun shrinkRecordPhotoInPlace(file: File) {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    // A failed bounds decode leaves the sizes non-positive, so files that are not images stop
    // here.
    check(bounds.outWidth > 0 && bounds.outHeight > 0) { "图片尺寸无效" }
    // Photos with a long edge of 2048 pixels or less are left untouched, keeping their format and
    // EXIF.
    if (maxOf(bounds.outWidth, bounds.outHeight) <= RECORD_PHOTO_MAX_EDGE_PX) return
    // 重写出的 JPEG 不带 EXIF，所以方向要在覆盖前读出并直接转进像素里。
    val orientation = ExifInterface(file.absolutePath).getAttributeInt(
        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
    )
    val options = BitmapFactory.Options().apply {
        // Example: 6000x4000 samples at 2 and decodes to 3000x2000.
        inSampleSize = inSampleSizeForMaxEdge(bounds.outWidth, bounds.outHeight)
    }
    val decoded = checkNotNull(BitmapFactory.decodeFile(file.absolutePath, options)) { "无法解码图片" }
    var oriented = applyExifOrientation(decoded, orientation)
    // Example: 3000x2000 fits to 2048x1365.
    val (edgeW, edgeH) = fittedEdgeSize(oriented.width, oriented.height)
    if (oriented.width != edgeW || oriented.height != edgeH) {
        val scaled = Bitmap.createScaledBitmap(oriented, edgeW, edgeH, true)
        // createScaledBitmap may return the same instance, so the old bitmap is recycled only when
        // a new one came back.
        if (scaled !== oriented) oriented.recycle()
        oriented = scaled
    }
    try {
        file.outputStream().use { out ->
            check(oriented.compress(
                Bitmap.CompressFormat.JPEG, RECORD_PHOTO_JPEG_QUALITY, out,
            )) { "记录照片 JPEG 压缩失败" }
        }
    } finally {
        // Recycling also runs when compression fails; LocalMedia then deletes the partly written
        // file.
        oriented.recycle()
    }
}

/** 取最大的 2 的幂采样率，使解码后的长边仍不小于 [maxEdge]。 */
internal fun inSampleSizeForMaxEdge(
    width: Int,
    height: Int,
    maxEdge: Int = RECORD_PHOTO_MAX_EDGE_PX,
): Int {
    require(width > 0 && height > 0) { "图片尺寸无效" }
    require(maxEdge > 0) { "目标边长无效" }
    var size = 1
    // Integer division. Example: 5000 wide gives 5000/2=2500≥2048, so the size becomes 2;
    // 5000/4=1250 stops the loop, and 2 is returned.
    while (maxOf(width, height) / (size * 2) >= maxEdge) size *= 2
    return size
}

/** 等比缩到长边不超过 [maxEdge]；需要缩时长边恰取 [maxEdge]，短边四舍五入且至少 1。 */
internal fun fittedEdgeSize(
    width: Int,
    height: Int,
    maxEdge: Int = RECORD_PHOTO_MAX_EDGE_PX,
): Pair<Int, Int> {
    require(width > 0 && height > 0) { "图片尺寸无效" }
    require(maxEdge > 0) { "目标边长无效" }
    if (maxOf(width, height) <= maxEdge) return width to height
    val scale = maxEdge.toDouble() / maxOf(width, height)
    // The lower bound of 1 keeps extreme panoramas valid; for example, 100000x10 becomes 2048x1,
    // not 2048x0.
    val scaledW = (width * scale).roundToInt().coerceAtLeast(1)
    val scaledH = (height * scale).roundToInt().coerceAtLeast(1)
    // The long side is pinned to maxEdge exactly, so rounding can never give 2047. A square
    // returns maxEdge for both sides.
    return if (scaledW < scaledH) scaledW to maxEdge else maxEdge to scaledH
}

/** 按 EXIF 方向把位图旋正/翻转；生成新位图时回收 [source]。 */
internal fun applyExifOrientation(source: Bitmap, orientation: Int): Bitmap {
    val matrix = Matrix()
    when (orientation) {
        // Upright images need no transform, so the source is returned without being recycled.
        ExifInterface.ORIENTATION_UNDEFINED, ExifInterface.ORIENTATION_NORMAL -> return source
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
        // Mirrored orientations rotate first and then mirror left to right.
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> { matrix.setRotate(180f); matrix.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
        ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
        else -> error("未知的 EXIF 方向: $orientation")
    }
    // createBitmap places the transformed bounds itself, so no translation is needed. The 90° and
    // 270° cases swap width and height.
    val rotated = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    if (rotated !== source) source.recycle()
    return rotated
}
