/*
 * Accepts a recording only if its header passes the isM4a check and labels it audio/mp4; anything
 * else makes error throw IllegalStateException.
 */
package com.cyvador.bubbook.data.sync

/** 从 m4a 字节头识别 Content-Type。 */
object StorageAudioMime {
    fun fromBytes(bytes: ByteArray): String {
        if (!isM4a(bytes)) {
            error("不支持的录音格式（仅 m4a）")
        }
        return "audio/mp4"
    }

    private fun isM4a(bytes: ByteArray): Boolean {
        // Bytes 4..11 are read, so input shorter than 12 bytes is rejected before slicing.
        if (bytes.size < 12) return false
        val ftyp = bytes.sliceArray(4..7)
        if (!ftyp.contentEquals(byteArrayOf(0x66, 0x74, 0x79, 0x70))) return false
        val brand = bytes.sliceArray(8..11)
        return brand.contentEquals(byteArrayOf(0x4D, 0x34, 0x41, 0x20)) || // M4A
            brand.contentEquals(byteArrayOf(0x6D, 0x70, 0x34, 0x32)) || // mp42
            brand.contentEquals(byteArrayOf(0x69, 0x73, 0x6F, 0x6D)) || // isom
            brand.contentEquals(byteArrayOf(0x6D, 0x70, 0x34, 0x31)) // mp41
    }
}
