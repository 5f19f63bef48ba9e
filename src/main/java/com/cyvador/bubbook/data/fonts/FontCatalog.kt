/*
 * Decodes a font catalog from the bundled JSON asset into a version, shared preview strings and
 * per-font entries carrying file name, size and SHA-256 digest; load reads the asset text and
 * hands it to parse.
 */
package com.cyvador.bubbook.data.fonts

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class FontCatalog(
    val version: Int,
    val previewText: PreviewText,
    val fonts: List<Entry>
) {
    @Serializable
    data class PreviewText(
        val time: String,
        val title: String,
        val amount: String,
        val unit: String,
        val note: String,
        val diary: String
    )

    @Serializable
    data class Entry(
        val id: String,
        val name: String,
        val tag: String,
        val sample: String,
        val previewRes: String,
        val previewPostScriptName: String,
        val fullPostScriptName: String,
        val fileName: String,
        val sizeBytes: Long,
        val sha256: String,
        val license: String,
        val author: String
    )

    companion object {
        /**
         * Unknown keys are skipped so extra JSON fields don't fail decoding, though any missing
         * field still throws.
         */
        private val json = Json { ignoreUnknownKeys = true }

        fun parse(source: String): FontCatalog =
            json.decodeFromString(serializer(), source)

        fun load(context: Context): FontCatalog {
            // use closes the reader even if reading throws; a missing asset fails at open with an
            // IOException.
            val text = context.assets.open("font_catalog.json").bufferedReader().use { it.readText() }
            return parse(text)
        }
    }
}
