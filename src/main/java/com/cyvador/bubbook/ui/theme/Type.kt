/*
 * Builds the app's fonts and text styles: the bundled WenKai family, a Fraunces family for
 * numbers, fixed label and button styles, and a Material 3 Typography tied to an AppPalette.
 * textFontFamily turns a font choice into a FontFamily. Downloaded fonts are loaded from their
 * file and cached per file. Composables read LocalAppTextFont to get the current body font,
 * through inAppTextFont and appNumStyle. scrapNumStyle always uses Fraunces, whatever font the
 * user picks.
 */
package com.cyvador.bubbook.ui.theme

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.AppFontId
import com.cyvador.bubbook.data.datastore.AppLanguage
import java.io.File

/**
 * 文乐体（LXGW WenKai）字体与 Material 3 类型梯度。
 */
val WenKai = FontFamily(
    Font(R.font.wenkai_regular, FontWeight.Normal),
    Font(R.font.wenkai_medium, FontWeight.Medium),
    // SemiBold/Bold 复用 medium 字体文件。
    Font(R.font.wenkai_medium, FontWeight.SemiBold),
    Font(R.font.wenkai_medium, FontWeight.Bold)
)

/** 手写风 FontFamily。 */
val AppFont: FontFamily = WenKai

/**
 * Maps each downloaded font file to the lastModified value it was loaded at and the FontFamily
 * built from it. Only textFontFamily writes here, and it replaces entries but never removes them.
 */
private val downloadedFontFamilies = mutableMapOf<File, Pair<Long, FontFamily>>()

/** 当前界面正文字体，默认 WenKai。 */
val LocalAppTextFont = staticCompositionLocalOf<FontFamily> { WenKai }

/**
 * 打分数字字体：Fraunces，Medium 字重。
 */
val scrapNumFont = FontFamily(
    Font(R.font.fraunces_num, FontWeight.Medium)
)

/**
 * 打分数字的 `font-feature-settings`：
 *  - `tnum`：表格数字（等宽），各位对齐，分数不抖动
 */
val appNumFontFeatures: String = "tnum"

/** 表单字段标签的统一字号 + 字重；颜色由调用点决定。 */
val fieldLabelStyle = TextStyle(
    fontSize = 13.sp,
    fontWeight = FontWeight.SemiBold,
    fontFamily = AppFont,
    lineHeight = 18.sp
)

/** 按钮文本样式：AppFont 字族，16sp。 */
val ButtonLabelStyle = TextStyle(
    fontSize = 16.sp,
    fontWeight = FontWeight.SemiBold,
    fontFamily = AppFont,
    lineHeight = 22.sp
)

/** 按字体选项解析正文字体；下载字体按文件修改时间缓存。 */
fun textFontFamily(
    id: AppFontId,
    file: File? = null,
    context: Context? = null
): FontFamily = when (id) {
    // The bundled and system choices ignore file and context, so callers may leave both null for
    // them.
    AppFontId.WenKai -> WenKai
    AppFontId.System -> FontFamily.Default
    else -> {
        // Every other id needs a file. A null file throws IllegalStateException before any cache
        // lookup.
        val target = checkNotNull(file)
        // The file's modified time serves as the cache version. For example, if the cache holds
        // (1000, f) and the file now reports 2000, takeIf rejects the entry and a new family is
        // built and stored under 2000.
        val cacheKey = target.lastModified()
        // On a miss, all four weights wrap the same Typeface, so the family answers Normal through
        // Bold requests with one font file.
        downloadedFontFamilies[target]
            ?.takeIf { it.first == cacheKey }
            ?.second
            ?: downloadedTypeface(target, context).let { typeface ->
                FontFamily(
                    DownloadedFont(typeface, FontWeight.Normal),
                    DownloadedFont(typeface, FontWeight.Medium),
                    DownloadedFont(typeface, FontWeight.SemiBold),
                    DownloadedFont(typeface, FontWeight.Bold)
                )
            }.also { downloadedFontFamilies[target] = cacheKey to it }
    }
}

/** API 29+ 且有 context 时，以内置 WenKai 作为缺字回退。 */
private fun downloadedTypeface(file: File, context: Context?): Typeface {
    // Without a context, the bundled fallback resource can't be reached. Below Android Q,
    // CustomFallbackBuilder and fonts.Font.Builder are unavailable. In both cases the file is
    // loaded plainly, with no WenKai fallback.
    if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        return Typeface.createFromFile(file)
    }
    // Font.Builder.build throws IOException if the file can't be read as a font, and the exception
    // passes up through textFontFamily.
    val downloaded = android.graphics.fonts.FontFamily.Builder(
        android.graphics.fonts.Font.Builder(file).build()
    ).build()
    // Only the regular WenKai file is used for the fallback, so missing glyphs show at regular
    // weight even in bold text.
    val bundledFallback = android.graphics.fonts.FontFamily.Builder(
        android.graphics.fonts.Font.Builder(context.resources, R.font.wenkai_regular).build()
    ).build()
    // Glyphs missing from the downloaded font are drawn from the bundled WenKai family instead of
    // the system default.
    return Typeface.CustomFallbackBuilder(downloaded)
        .addCustomFallback(bundledFallback)
        .build()
}

/** 将界面语言映射到手写或日常文字字体。 */
fun textFontFamily(language: AppLanguage): FontFamily =
    if (language.usesSketchText) WenKai else FontFamily.Default

/**
 * 把样式的字族替换为当前 [LocalAppTextFont]。
 */
@Composable
fun TextStyle.inAppTextFont() = copy(fontFamily = LocalAppTextFont.current)

/**
 * Fraunces 数字样式，-0.02em 轻微收紧字距。
 *
 * 调用示例：
 * ```
 * Text(text = "92", style = scrapNumStyle(8.sp), color = palette.ink)
 * ```
 *
 * @param fontSize 单位 sp，同 Compose Text 的 fontSize
 * @param color    不给则为 Unspecified
 */
fun scrapNumStyle(fontSize: TextUnit, color: ComposeColor = ComposeColor.Unspecified) = TextStyle(
    color = color,
    fontSize = fontSize,
    fontWeight = FontWeight.Medium,
    fontFamily = scrapNumFont,
    letterSpacing = (-0.02).em
)

/**
 * 打分数字样式。
 *
 *  - 字族用 [LocalAppTextFont]，跟随用户选择的字体。
 *  - 默认 `fontWeight = Bold`。
 *  - 默认 `letterSpacing = -0.4.sp`。
 *  - `fontFeatureSettings = tnum`：表格数字等宽，多行对齐不会因数字宽度变化而抖动。
 */
@Composable
fun appNumStyle(
    fontSize: TextUnit,
    weight: FontWeight = FontWeight.Bold,
    color: ComposeColor = ComposeColor.Unspecified,
    letterSpacing: TextUnit = (-0.4).sp
) = TextStyle(
    color = color,
    fontSize = fontSize,
    fontWeight = weight,
    fontFamily = LocalAppTextFont.current,
    fontFeatureSettings = appNumFontFeatures,
    letterSpacing = letterSpacing
)

/**
 * 把应用级 Typography 跟当前配色绑定，使字号决策集中在一处维护。
 */
fun appTypography(p: AppPalette, font: FontFamily = AppFont): Typography = with(p) {
    // Sizes don't strictly shrink down the scale: titleSmall is 15sp while titleMedium is 14sp.
    // Only displayLarge gets tabular digits, and only headlineLarge gets tightened letter spacing.
    // bodySmall and labelMedium use ink2 and labelSmall uses ink3, so these three take the
    // palette's secondary colors.
    Typography(
        displayLarge = TextStyle(color = ink, fontSize = 32.sp, fontWeight = FontWeight.Bold, fontFamily = font, fontFeatureSettings = appNumFontFeatures, lineHeight = 40.sp),
        headlineLarge = TextStyle(color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = font, letterSpacing = (-0.4).sp, lineHeight = 28.sp),
        headlineMedium = TextStyle(color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = font, lineHeight = 24.sp),
        titleLarge = TextStyle(color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = font, lineHeight = 22.sp),
        titleMedium = TextStyle(color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = font, lineHeight = 20.sp),
        titleSmall = TextStyle(color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = font, lineHeight = 20.sp),
        bodyLarge = TextStyle(color = ink, fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = font, lineHeight = 22.sp),
        bodyMedium = TextStyle(color = ink, fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = font, lineHeight = 20.sp),
        bodySmall = TextStyle(color = ink2, fontSize = 12.sp, fontWeight = FontWeight.Normal, fontFamily = font, lineHeight = 16.sp),
        labelLarge = TextStyle(color = ink, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = font, lineHeight = 18.sp),
        labelMedium = TextStyle(color = ink2, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = font, lineHeight = 16.sp),
        labelSmall = TextStyle(color = ink3, fontSize = 11.sp, fontWeight = FontWeight.Medium, fontFamily = font, lineHeight = 14.sp)
    )
}

/** 终端风等宽字体（无内置等宽字体文件，用系统等宽）。 */
val TerminalMono: FontFamily = FontFamily.Monospace
