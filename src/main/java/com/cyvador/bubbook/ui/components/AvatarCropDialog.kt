/*
 * Lets the user position a picked image under a circular mask and exports the covered square as a
 * JPEG avatar. A LaunchedEffect copies the Uri into the cache, decodes it off the main thread with
 * subsampling and EXIF rotation, and stores the result in state. Zoom and pan live in userScale
 * and offsetX/offsetY, and every change goes through applyClamp, which uses AvatarCropLogic to
 * keep the circle covered by the image. CropViewport draws that state and reports gestures,
 * FinalAvatarPreview shows the resulting crop, and exportCroppedAvatar repeats the same mapping on
 * the full bitmap. The crop diameter stays 0 until AvatarCropDialogContent reports a measured
 * size, and the clamping and export maths wait for that value.
 */
package com.cyvador.bubbook.ui.components

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.exifinterface.media.ExifInterface
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.ui.components.sketch.SketchDialogWindow
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Upper bound, in pixels, on the edge of the exported square; smaller crops are never upscaled to
 * it.
 */
private const val OUTPUT_MAX_PX = 512

/**
 * Quality argument passed to Bitmap.compress, on its 0–100 scale.
 */
private const val JPEG_QUALITY = 90

@Composable
fun AvatarCropDialog(
    sourceUri: Uri,
    onConfirm: (Uri) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val palette = LocalAppPalette.current

    // The holders are shared with AvatarCropDialogContent, applyClamp and confirmAvatarCrop.
    val sourceBitmapState = remember { mutableStateOf<Bitmap?>(null) }
    var sourceBitmap by sourceBitmapState
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    var loadError by loadErrorState
    val exportingState = remember { mutableStateOf(false) }
    val exporting by exportingState
    // Stays 0 until the content reports a measured size through onCropDiameterPxChange; until then
    // baseCover falls back to 1 and applyClamp does nothing.
    val cropDiameterPxState = remember { mutableFloatStateOf(0f) }
    val cropDiameterPx by cropDiameterPxState
    val userScaleState = remember { mutableFloatStateOf(1f) }
    var userScale by userScaleState
    val offsetXState = remember { mutableFloatStateOf(0f) }
    var offsetX by offsetXState
    val offsetYState = remember { mutableFloatStateOf(0f) }
    var offsetY by offsetYState

    // Keyed on the Uri, so picking a new image restarts the load and drops any running decode for
    // the old one.
    LaunchedEffect(sourceUri) {
        // Resetting first means the old bitmap, error and zoom are never shown against the new
        // image while it decodes.
        loadError = null
        sourceBitmap = null
        userScale = 1f
        offsetX = 0f
        offsetY = 0f
        try {
            val decoded = withContext(Dispatchers.IO) {
                loadBitmapForCrop(context, sourceUri)
            }
            sourceBitmap = decoded
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Any failure from the copy, decode or EXIF read ends up here as a user-facing
            // message, and the bitmap stays null.
            loadError = context.parentError("Baby", "读取头像失败", e, R.string.copy_couldn_t_read_the_image)
        }
    }

    val bitmap = sourceBitmap
    val cropD = cropDiameterPx
    // Both the bitmap and a measured diameter are needed, because the cover scale depends on image
    // size and circle size together.
    val baseCover = if (bitmap != null && cropD > 0f) {
        AvatarCropLogic.baseCoverScale(bitmap.width.toFloat(), bitmap.height.toFloat(), cropD)
    } else {
        1f
    }

    // Reads the exporting state at call time, so a back press or outside tap can't close the
    // dialog while a file is being written; the explicit Unit gives the lambda a () -> Unit type.
    val closeIfIdle = remember(onDismiss) {
        {
            if (!exporting) onDismiss()
            Unit
        }
    }

    SketchDialogWindow(
        onDismissRequest = closeIfIdle,
        horizontalPadding = 16.dp,
    ) {
        AppDialogSurface {
        AvatarCropDialogContent(
            palette, bitmap, cropD, cropDiameterPxState, baseCover, loadErrorState, userScaleState,
            offsetXState, offsetYState, sourceBitmapState, onDismiss, scope, context, onConfirm, exportingState,
        ).run { Content() }
        }
    }
}

// Clamps scale and offsets so the crop circle stays covered by the image.
internal fun applyClamp(
    cropD: Float,
    baseCover: Float,
    bitmapState: MutableState<Bitmap?>,
    userScale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    newScale: Float,
    newOffX: Float,
    newOffY: Float,
) {
    // Gestures that arrive before a bitmap exists are ignored.
    val current = bitmapState.value ?: return
    if (cropD <= 0f) return

    // Scale is clamped first, because the allowed offset range depends on the final total
    // scale.
    val clampedScale = AvatarCropLogic.clampUserScale(newScale)
    val totalScale = AvatarCropLogic.totalScale(baseCover, clampedScale)
    val (clampedX, clampedY) = AvatarCropLogic.clampOffset(
        offsetX = newOffX,
        offsetY = newOffY,
        imageWidth = current.width.toFloat(),
        imageHeight = current.height.toFloat(),
        totalScale = totalScale,
        cropDiameter = cropD,
    )
    userScale.floatValue = clampedScale
    offsetX.floatValue = clampedX
    offsetY.floatValue = clampedY
}

/**
 * 全尺寸裁切画布：底图按缩放与偏移居中绘制，遮罩居中圆孔，手势交由 onTransform 处理。
 */
@Composable
internal fun CropViewport(
    bitmap: Bitmap,
    baseCover: Float,
    userScale: Float,
    offsetX: Float,
    offsetY: Float,
    onTransform: (zoom: Float, pan: Offset) -> Unit,
) {
    // Wrapping is redone only when the bitmap object changes, not on every zoom or pan frame.
    val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
    val totalScale = AvatarCropLogic.totalScale(baseCover, userScale)

    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(bitmap) {
                // Only zoom and pan are forwarded; the centroid and rotation values are dropped,
                // so the image can't be rotated.
                detectTransformGestures { _, pan, zoom, _ ->
                    onTransform(zoom, pan)
                }
            },
    ) {
        val canvasW = size.width
        val canvasH = size.height
        // The circle is the largest one that fits the canvas, e.g. an 800×1000 canvas gives a
        // diameter of 800.
        val cropD = min(canvasW, canvasH)
        val renderW = bitmap.width * totalScale
        val renderH = bitmap.height * totalScale
        // Offsets are measured from the canvas centre: a 1000×500 image at total scale 1.6 renders
        // 1600×800, so on an 800-wide canvas drawLeft = 400 + offsetX − 800.
        val drawLeft = canvasW / 2f + offsetX - renderW / 2f
        val drawTop = canvasH / 2f + offsetY - renderH / 2f

        drawImage(
            image = imageBitmap,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(bitmap.width, bitmap.height),
            dstOffset = IntOffset(drawLeft.roundToInt(), drawTop.roundToInt()),
            dstSize = IntSize(
                renderW.roundToInt().coerceAtLeast(1),
                renderH.roundToInt().coerceAtLeast(1),
            ),
        )

        val left = (canvasW - cropD) / 2f
        val top = (canvasH - cropD) / 2f
        val cropRect = Rect(Offset(left, top), Size(cropD, cropD))
        val overlay = Path().apply {
            // Even-odd fill makes the oval inside the full rectangle a hole, so only the area
            // outside the circle is darkened.
            fillType = PathFillType.EvenOdd
            addRect(Rect(Offset.Zero, size))
            addOval(cropRect)
        }
        drawPath(overlay, color = Color.Black.copy(alpha = 0.55f))
        drawOval(
            color = Color.White.copy(alpha = 0.9f),
            topLeft = Offset(left, top),
            size = Size(cropD, cropD),
            style = Stroke(width = 2.dp.toPx()),
        )
    }
}

/** 圆形遮罩内的最终裁切预览（深灰底，非棋盘格）。 */
@Composable
internal fun FinalAvatarPreview(
    bitmap: Bitmap,
    baseCover: Float,
    userScale: Float,
    offsetX: Float,
    offsetY: Float,
    cropDiameter: Float,
    modifier: Modifier = Modifier,
) {
    val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
    val totalScale = AvatarCropLogic.totalScale(baseCover, userScale)
    // Remembered on every input of the mapping, so it is recomputed only when zoom, pan, diameter
    // or bitmap actually change.
    val cropRectInImage = remember(
        bitmap, totalScale, offsetX, offsetY, cropDiameter,
    ) {
        AvatarCropLogic.cropRectInImage(
            imageWidth = bitmap.width.toFloat(),
            imageHeight = bitmap.height.toFloat(),
            totalScale = totalScale,
            offsetX = offsetX,
            offsetY = offsetY,
            cropDiameter = cropDiameter,
        )
    }
    // Converts the float rectangle into integer source pixels inside the bitmap, the same step the
    // export uses.
    val pixelRect = remember(cropRectInImage, bitmap) {
        AvatarCropLogic.toPixelRect(cropRectInImage, bitmap.width, bitmap.height)
    }

    Canvas(
        modifier = modifier
            .clip(CircleShape)
            .background(Color(0xFF333333)),
    ) {
        val cropD = min(size.width, size.height)
        val left = (size.width - cropD) / 2f
        val top = (size.height - cropD) / 2f
        val clipPath = Path().apply {
            addOval(Rect(Offset(left, top), Size(cropD, cropD)))
        }
        // Clipping to the oval again keeps the square source crop round inside the rounded
        // background.
        clipPath(clipPath) {
            drawImage(
                image = imageBitmap,
                srcOffset = IntOffset(pixelRect.left, pixelRect.top),
                srcSize = IntSize(pixelRect.size, pixelRect.size),
                dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                dstSize = IntSize(cropD.roundToInt().coerceAtLeast(1), cropD.roundToInt().coerceAtLeast(1)),
            )
        }
    }
}

internal fun loadBitmapForCrop(context: Context, uri: Uri): Bitmap {
    // Decoding from a local copy lets the bounds pass, the pixel pass and the EXIF read use one
    // file path, whatever the Uri's origin.
    val tempFile = materializeUriToCache(context, uri)
    try {
        // The first pass reads only dimensions, so huge images are measured without allocating
        // their pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(tempFile.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IllegalStateException("图片尺寸无效")
        }
        val maxSide = 2048
        var sampleSize = 1
        // Doubles until both sides fit within 2048: a 5000×3000 image gives 2500 at 2, then
        // 1250×750 at 4, so it decodes at a quarter size.
        while (bounds.outWidth / sampleSize > maxSide || bounds.outHeight / sampleSize > maxSide) {
            sampleSize *= 2
        }

        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val raw = BitmapFactory.decodeFile(tempFile.absolutePath, decodeOptions)
            ?: throw IllegalStateException("无法解码图片")

        val orientation = ExifInterface(tempFile.absolutePath)
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        return applyExifOrientation(raw, orientation)
    } finally {
        // The cached copy is removed whether decoding succeeds or throws.
        tempFile.delete()
    }
}

private fun materializeUriToCache(context: Context, uri: Uri): File {
    val cacheDir = File(context.cacheDir, "avatar-crop-src").apply { mkdirs() }
    val target = File(cacheDir, "src_${System.currentTimeMillis()}.img")
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    if (scheme == ContentResolver.SCHEME_FILE) {
        val path = uri.path ?: throw IllegalStateException("无法打开图片")
        val local = File(path)
        if (!local.isFile || !local.canRead()) throw IllegalStateException("无法打开图片")
        local.copyTo(target, overwrite = true)
        return target
    }

    // Resolver exceptions and a null stream both become IllegalStateException, the type the
    // caller's catch turns into a message.
    val stream = try {
        context.contentResolver.openInputStream(uri)
    } catch (e: Exception) {
        throw IllegalStateException("无法打开图片：${e.message}", e)
    } ?: throw IllegalStateException("无法打开图片")

    stream.use { input ->
        target.outputStream().use { output -> input.copyTo(output) }
    }
    // An empty copy counts as a failure, and its file is deleted before throwing.
    if (!target.isFile || target.length() <= 0L) {
        target.delete()
        throw IllegalStateException("无法打开图片")
    }
    return target
}

private fun applyExifOrientation(source: Bitmap, orientation: Int): Bitmap {
    val matrix = android.graphics.Matrix()
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
        // −90° is the same as 270° clockwise.
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
        // Rotating 180° and then mirroring horizontally gives a vertical flip.
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
            matrix.setRotate(180f)
            matrix.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_TRANSPOSE -> {
            matrix.setRotate(90f)
            matrix.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_TRANSVERSE -> {
            matrix.setRotate(-90f)
            matrix.postScale(-1f, 1f)
        }
        else -> return source
    }
    return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true).also {
        // The unrotated bitmap is recycled only when a new object was returned, so the result is
        // never recycled.
        if (it !== source) source.recycle()
    }
}

/**
 * 与预览同一套映射算法，从原始位图导出正方形裁切并缩放到 512×512（上限），写入统一 JPEG。
 */
internal fun exportCroppedAvatar(
    context: Context,
    source: Bitmap,
    baseCover: Float,
    userScale: Float,
    offsetX: Float,
    offsetY: Float,
    cropDiameter: Float,
): Uri {
    // Offsets are clamped again here, so the exported rectangle matches the clamped preview even
    // if the state passed in went past the limits.
    val totalScale = AvatarCropLogic.totalScale(baseCover, userScale)
    val (clampedX, clampedY) = AvatarCropLogic.clampOffset(
        offsetX = offsetX,
        offsetY = offsetY,
        imageWidth = source.width.toFloat(),
        imageHeight = source.height.toFloat(),
        totalScale = totalScale,
        cropDiameter = cropDiameter,
    )
    val cropInImage = AvatarCropLogic.cropRectInImage(
        imageWidth = source.width.toFloat(),
        imageHeight = source.height.toFloat(),
        totalScale = totalScale,
        offsetX = clampedX,
        offsetY = clampedY,
        cropDiameter = cropDiameter,
    )
    // Pixel coordinates index the full decoded bitmap, not the scaled on-screen image, so the
    // export uses every source pixel the crop covers.
    val pixelRect = AvatarCropLogic.toPixelRect(cropInImage, source.width, source.height)
    val square = Bitmap.createBitmap(
        source,
        pixelRect.left,
        pixelRect.top,
        pixelRect.size,
        pixelRect.size,
    )
    // A 1200 px crop is scaled down to 512; a 300 px crop stays 300 and is not enlarged.
    val outputSize = min(OUTPUT_MAX_PX, pixelRect.size)
    val scaled = if (outputSize == pixelRect.size) {
        square
    } else {
        Bitmap.createScaledBitmap(square, outputSize, outputSize, true).also {
            if (it !== square && square !== source) square.recycle()
        }
    }

    val outDir = File(context.cacheDir, "avatar-crop").apply { mkdirs() }
    val outFile = File(outDir, "crop_${System.currentTimeMillis()}.jpg")
    try {
        outFile.outputStream().use { stream ->
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)) {
                throw IllegalStateException("头像 JPEG 压缩失败")
            }
        }
    } finally {
        // Frees the export bitmap after writing, but the identity check never lets it recycle the
        // caller's source bitmap.
        if (scaled !== source) scaled.recycle()
    }
    return Uri.fromFile(outFile)
}
