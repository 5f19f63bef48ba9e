/*
 * Picks an image Content-Type by testing leading signature bytes in the order JPEG, PNG, WebP. If
 * none match, error throws IllegalStateException.
 */
package com.cyvador.bubbook.data.sync

/** 从图片字节头识别 Content-Type（不信任文件扩展名）。 */
object StorageImageMime {
    fun fromBytes(bytes: ByteArray): String =
        when {
            startsWith(bytes, JPEG_MAGIC) -> "image/jpeg"
            startsWith(bytes, PNG_MAGIC) -> "image/png"
            isWebp(bytes) -> "image/webp"
            else -> error("不支持的图片格式（仅 jpeg/png/webp）")
        }

    /**
     * This is declared after fromBytes but set when the object initializes, so it is ready before
     * any call runs.
     */
    private val JPEG_MAGIC = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())
    private val PNG_MAGIC = byteArrayOf(
        0x89.toByte(),
        0x50,
        0x4E,
        0x47,
        0x0D,
        0x0A,
        0x1A,
        0x0A,
    )
    private val RIFF = byteArrayOf(0x52, 0x49, 0x46, 0x46)
    private val WEBP = byteArrayOf(0x57, 0x45, 0x42, 0x50)

    private fun startsWith(bytes: ByteArray, magic: ByteArray): Boolean =
        bytes.size >= magic.size && bytes.copyOfRange(0, magic.size).contentEquals(magic)

    private fun isWebp(bytes: ByteArray): Boolean =
        bytes.size >= 12 && bytes.copyOfRange(0, 4).contentEquals(RIFF) &&
            bytes.copyOfRange(8, 12).contentEquals(WEBP)
}
