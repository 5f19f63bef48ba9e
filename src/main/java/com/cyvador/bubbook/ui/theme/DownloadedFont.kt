/*
 * Wraps an already loaded Typeface as a Compose Font at a given weight. The blocking strategy
 * makes Compose ask the shared Loader synchronously, and the Loader just hands back the stored
 * Typeface.
 */
package com.cyvador.bubbook.ui.theme

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.text.font.AndroidFont
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

/**
 * 已解析的 Typeface → Font。通过自定义的 [AndroidFont.TypefaceLoader] 同步交还持有的
 * Typeface 对象，不支持异步加载。
 */
internal class DownloadedFont(
    val typeface: Typeface,
    override val weight: FontWeight,
) : AndroidFont(
    loadingStrategy = FontLoadingStrategy.Blocking,
    typefaceLoader = Loader,
    variationSettings = FontVariation.Settings(),
) {
    /**
     * Style is fixed to Normal, so only weight tells instances apart.
     */
    override val style: FontStyle = FontStyle.Normal

    private object Loader : TypefaceLoader {
        /**
         * The cast holds because only DownloadedFont passes this Loader.
         */
        override fun loadBlocking(context: Context, font: AndroidFont): Typeface =
            (font as DownloadedFont).typeface

        override suspend fun awaitLoad(context: Context, font: AndroidFont): Typeface =
            error("本地字体必须同步加载")
    }
}
