/*
 * Bitmap and file helpers of the share card: a software copy of a snapshot, PNG encoding, the
 * picked photo scaled to at most SHARE_PHOTO_MAX_PX on its long side (upright per EXIF), writing
 * bytes to a picked document, saving to the gallery through MediaStore (API 29+), a cache PNG with
 * its share chooser, and the local avatar as a software bitmap.
 */
package com.cyvador.bubbook.ui.share

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import androidx.exifinterface.media.ExifInterface
import com.cyvador.bubbook.ui.babies.QrCodeSupport
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/** A snapshot may be a hardware bitmap, which cannot be read back; this returns a software one. */
internal fun softwareShareCardBitmap(bitmap: Bitmap): Bitmap =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && bitmap.config == Bitmap.Config.HARDWARE) {
        bitmap.copy(Bitmap.Config.ARGB_8888, false)
    } else {
        bitmap
    }

internal fun encodePngBytes(bitmap: Bitmap): ByteArray =
    ByteArrayOutputStream().use { out ->
        check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) { "PNG 编码失败" }
        out.toByteArray()
    }

internal fun loadAndCropSharePhoto(context: Context, uri: Uri): Bitmap {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    (resolver.openInputStream(uri) ?: throw IOException("无法打开照片"))
        .use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= SHARE_PHOTO_MAX_PX) sample *= 2
    val decoded = resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: throw IOException("照片无法解码")
    val rotation = resolver.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees } ?: 0
    val scale = minOf(1f, SHARE_PHOTO_MAX_PX.toFloat() / maxOf(decoded.width, decoded.height))
    if (rotation == 0 && scale == 1f) return decoded
    val matrix = Matrix().apply { postScale(scale, scale); postRotate(rotation.toFloat()) }
    val out = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
    if (out != decoded) decoded.recycle()
    return out
}

internal fun writeBytesToUri(context: Context, uri: Uri, bytes: ByteArray) {
    val stream = context.contentResolver.openOutputStream(uri) ?: throw IOException("无法写入所选文件")
    stream.use { it.write(bytes) }
}

@RequiresApi(Build.VERSION_CODES.Q)
internal fun saveShareCardToGalleryApi29(context: Context, bytes: ByteArray) {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "bubbook-${System.currentTimeMillis()}.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Bubbook")
        put(MediaStore.Images.Media.IS_PENDING, 1)
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: throw IOException("无法创建相册条目")
    try {
        writeBytesToUri(context, uri, bytes)
        resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
    } catch (e: Exception) {
        resolver.delete(uri, null, null)
        throw e
    }
}

internal fun writeShareCardCachePng(context: Context, bytes: ByteArray): File {
    val dir = File(context.cacheDir, "share").apply { mkdirs() }
    return File(dir, "bubbook-${System.currentTimeMillis()}.png").apply { writeBytes(bytes) }
}

internal fun buildShareCardIntent(context: Context, pngFile: File, title: String): Intent =
    QrCodeSupport.shareQrImageIntent(context, pngFile, title)

internal fun loadLocalAvatarSoftwareBitmap(path: String): Bitmap? =
    path.takeIf { it.isNotBlank() && File(it).isFile }?.let { BitmapFactory.decodeFile(it) }
