/*
 * Builds the color tokens and localized text lookup for the hand-drawn widgets. widgetGlanceTheme
 * picks day or night from the appearance setting, system dark mode and the current minute of the
 * day, then wraps the chosen palette in WidgetGlanceTheme. ProvideWidgetGlance collects the
 * appearance and language flows, rebuilds the theme and a string lookup whenever it recomposes,
 * and exposes both through composition locals. widgetString reads those locals, and because
 * LocalWidgetCopy has no default it only works inside ProvideWidgetGlance.
 */
package com.cyvador.bubbook.ui.widgets

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.cyvador.bubbook.data.datastore.AppearanceChoice
import com.cyvador.bubbook.data.datastore.AppearanceStore
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.data.datastore.localeEpoch
import com.cyvador.bubbook.data.datastore.resolveDark
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.illustrationFill
import com.cyvador.bubbook.ui.theme.AppPalette
import com.cyvador.bubbook.ui.theme.appPalette
import com.cyvador.bubbook.ui.theme.DayPalette
import java.time.LocalTime
import kotlinx.coroutines.flow.map

/** 手绘微件的主题令牌：取自 AppPalette 的纸/墨/印章色 + 插画填色/线色。 */
class WidgetGlanceTheme(p: AppPalette) {
    val surface: Color = p.surface
    val ink: Color = p.ink           // 墨线
    val ink2: Color = p.ink2
    val ink3: Color = p.ink3
    val paper: Color = p.bg
    val accent: Color = p.accent
    val onAccent: Color = p.onAccent
    val hard: Color = p.hardShadow

    val live: Color = p.stickerLive      // 直播贴
    val onLive: Color = p.onStickerLive
    val liveSub: Color = p.stickerLiveSub
    val liveRim: Color = p.stickerLiveRim

    // 今日确认徽记：底色随日/夜切换，夜间描边取 hard。
    val confirmBg: Color = if (p.night) Color(0xFF2E5A3E) else Color(0xFF3D6B45)
    val confirmInk: Color = Color(0xFFFBF7EF)
    val confirmRim: Color = if (p.night) hard else Color(0xFF25472E)

    // 待确认：底色 postYellow；描边白天 mustard，夜间 hard。
    val pendingBg: Color = p.postYellow
    val pendingRim: Color = if (p.night) hard else p.mustard

    // 提示/警告
    val warnText: Color = p.danger

    // 描边：白天为 ink，夜间为降透的 ink。
    val rim: Color = if (p.night) p.ink.copy(alpha = 0.55f) else p.ink
    /**
     * The two alphas are close (0.22 at night, 0.24 by day), so the sub rim looks nearly the same
     * in both modes.
     */
    val subRim: Color = if (p.night) p.ink.copy(alpha = 0.22f) else p.ink.copy(alpha = 0.24f)

    // 胶带色（半透明）
    val tape: Color = if (p.night) Color(0xB3D4A05A) else Color(0x99E6AE4A)
    val tapeLive: Color = if (p.night) Color(0x59FBF2DF) else Color(0x73E6AE4A)

    // 插画填色/线色：第二个参数为 true 时用固定色，否则取插画默认填色 / 墨色。
    val illFill: (IllustrationKind, Boolean) -> Color = { kind, nw ->
        when {
            // When the flag is true the kind is ignored, so every illustration gets the same fill.
            nw -> if (p.night) Color(0xFFFBF2DF) else Color(0xFFE6AE4A)
            else -> illustrationFill(kind, p.night)
        }
    }
    val illLine: (Boolean) -> Color = { nw ->
        when {
            // The night check must come before the plain nw branch, or night mode would also get
            // the light line color.
            nw && p.night -> Color(0xFF1C1B2E)
            nw -> Color(0xFFFBF7EF)
            else -> p.ink
        }
    }
}

/** 按外观设置、系统深色模式与当前时刻解析日/夜色板。 */
fun widgetGlanceTheme(context: Context, choice: AppearanceChoice, now: LocalTime = LocalTime.now()): WidgetGlanceTheme {
    // Only the night bits of uiMode are compared, so an undefined night mode counts as day.
    val nightSys = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
    // Minutes since midnight with seconds dropped, for example 18:30 gives 18*60+30 = 1110.
    // resolveDark compares this with dayMinute and nightMinute.
    val minutes = now.hour * 60 + now.minute
    val dark = resolveDark(choice.mode, nightSys, minutes, choice.dayMinute, choice.nightMinute)
    // The theme is a snapshot for the given time and does not change by itself as the clock moves.
    return WidgetGlanceTheme(appPalette(dark))
}

/** 微件主题，默认日间色板。 */
val LocalWidgetGlanceTheme: ProvidableCompositionLocal<WidgetGlanceTheme> =
    staticCompositionLocalOf { WidgetGlanceTheme(DayPalette) }

/** 按资源 id 与参数取当前语言文案。 */
val LocalWidgetCopy: ProvidableCompositionLocal<(Int, Array<out Any>) -> String> = staticCompositionLocalOf {
    // Reading this local without a provider throws IllegalStateException.
    error("LocalWidgetCopy 未提供")
}

/**
 * The vararg reaches the lookup as an array, which the copy lambda spreads back into getString.
 */
@Composable
fun widgetString(@StringRes resId: Int, vararg args: Any): String = LocalWidgetCopy.current(resId, args)

/**
 * 订阅外观设置与应用语言，把主题与当前语言的文案上下文注入 LocalWidgetGlanceTheme / LocalWidgetCopy，再以该上下文调用 block。
 */
@Composable
fun ProvideWidgetGlance(context: Context, initialChoice: AppearanceChoice, initialCopy: Context, block: @Composable (Context) -> Unit) {
    // remember has no keys, so the flow is built once per composition even if a different context
    // is passed later.
    val choiceFlow = remember { AppearanceStore.choice(context) }
    val current by choiceFlow.collectAsState(initial = initialChoice)
    // Each localeEpoch emission yields a fresh context in the app language, and initialCopy is
    // used until the first one arrives.
    val copyFlow = remember { localeEpoch.map { context.forAppLanguage() } }
    val ctx by copyFlow.collectAsState(initial = initialCopy)
    // With no args the plain getString is used, so the string comes back without format
    // processing.
    val copy = { resId: Int, args: Array<out Any> ->
        if (args.isEmpty()) ctx.getString(resId) else ctx.getString(resId, *args)
    }
    // The theme is recomputed with LocalTime.now() on each recomposition, and block receives the
    // language context ctx rather than the original context.
    CompositionLocalProvider(
        LocalWidgetGlanceTheme provides widgetGlanceTheme(context, current),
        LocalWidgetCopy provides copy,
    ) { block(ctx) }
}
