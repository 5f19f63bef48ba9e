/*
 * Builds the app's Compose theme by working out light or dark mode, a font-size density, the UI
 * language and a text font, then providing them through CompositionLocals and MaterialTheme. The
 * parameterless theme reads the appearance choice from AppearanceStore, using a synchronous peek
 * for the first frame and a lifecycle-aware flow after that. In schedule mode it runs a timer loop
 * that bumps a tick at each day/night boundary, so the minute of day and the dark flag are
 * recomputed. The overload with explicit parameters skips the store and takes dark, font step,
 * language and font id from its arguments. Font selection checks membership and whether a font
 * file has been downloaded before it resolves the active font.
 */
package com.cyvador.bubbook.ui.theme

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.auth.SessionState
import com.cyvador.bubbook.data.datastore.AppFontId
import com.cyvador.bubbook.data.datastore.AppLanguage
import com.cyvador.bubbook.data.datastore.AppearanceMode
import com.cyvador.bubbook.data.datastore.AppearanceStore
import com.cyvador.bubbook.data.datastore.FontStep
import com.cyvador.bubbook.data.datastore.MembershipStore
import com.cyvador.bubbook.data.datastore.currentAppLanguage
import com.cyvador.bubbook.data.datastore.densityForFontStep
import com.cyvador.bubbook.data.datastore.nextAppearanceBoundaryMillis
import com.cyvador.bubbook.data.datastore.resolveActiveFont
import com.cyvador.bubbook.data.datastore.resolveDark
import com.cyvador.bubbook.data.datastore.resolveSystemLanguage
import com.cyvador.bubbook.data.fonts.FontDownloadRepository
import com.cyvador.bubbook.ui.components.sketch.ProvideBoilClock
import kotlinx.coroutines.delay
import java.time.LocalTime
import java.time.ZoneId
import kotlin.ranges.coerceAtLeast

/** 当前 UI 界面语言（自跟随 跟随系统时解析系统语言）。 */
@Composable
fun uiLanguage(): AppLanguage {
    val selected = currentAppLanguage()
    // A concrete language choice is returned as-is; only System goes on to read the device's
    // locale list as a comma-separated language-tag string, which resolveSystemLanguage then maps.
    if (selected != AppLanguage.System) return selected
    val systemTag = LocalContext.current.resources.configuration.locales.toLanguageTags()
    return resolveSystemLanguage(systemTag)
}

@Composable
private fun appFontDensity(step: FontStep): Density = densityForFontStep(LocalDensity.current, step)

/**
 * Both branches map the palette onto the same Material roles and differ only in the base scheme,
 * so any role not listed here keeps that base scheme's default.
 */
private fun appColorScheme(p: AppPalette, dark: Boolean): ColorScheme =
    if (dark) {
        darkColorScheme(
            primary = p.accent,
            onPrimary = p.onAccent,
            primaryContainer = p.accentSoft,
            onPrimaryContainer = p.ink,
            secondary = p.surface2,
            onSecondary = p.ink,
            secondaryContainer = p.surface2,
            onSecondaryContainer = p.ink,
            tertiary = p.breast,
            onTertiary = p.onAccent,
            background = p.bg,
            onBackground = p.ink,
            surface = p.surface,
            onSurface = p.ink,
            surfaceVariant = p.surface2,
            onSurfaceVariant = p.ink2,
            error = p.danger,
            onError = p.onAccent,
            outline = p.line,
            outlineVariant = p.line,
        )
    } else {
        lightColorScheme(
            primary = p.accent,
            onPrimary = p.onAccent,
            primaryContainer = p.accentSoft,
            onPrimaryContainer = p.ink,
            secondary = p.surface2,
            onSecondary = p.ink,
            secondaryContainer = p.surface2,
            onSecondaryContainer = p.ink,
            tertiary = p.breast,
            onTertiary = p.onAccent,
            background = p.bg,
            onBackground = p.ink,
            surface = p.surface,
            onSurface = p.ink,
            surfaceVariant = p.surface2,
            onSurfaceVariant = p.ink2,
            error = p.danger,
            onError = p.onAccent,
            outline = p.line,
            outlineVariant = p.line,
        )
    }

/**
 * Variant driven purely by its arguments: it never reads the store, passes isMember as true and
 * always provides reduced motion as true.
 */
@Composable
fun MyBabysitterTheme(
    dark: Boolean,
    fontStep: FontStep = FontStep.Medium,
    uiLanguage: AppLanguage = AppLanguage.Zh,
    fontId: AppFontId = AppFontId.WenKai,
    content: @Composable () -> Unit,
) {
    val palette = appPalette(dark)
    val appDensity = appFontDensity(fontStep)
    val textFont = selectedTextFont(fontId, uiLanguage, isMember = true)
    CompositionLocalProvider(
        LocalDensity provides appDensity,
        LocalAppPalette provides palette,
        LocalReducedMotion provides true,
        LocalAppTextFont provides textFont,
    ) {
        MaterialTheme(
            colorScheme = appColorScheme(palette, dark),
            shapes = appShapes,
            typography = appTypography(palette, textFont),
            content = { ProvideBoilClock(content) },
        )
    }
}

/**
 * 应用级 Theme。
 * 读 AppearanceStore，按 AppearanceMode 与定时设置解析深浅，挂到 CompositionLocal 供全树消费。
 * 定时模式下用「计算下一边界毫秒 + delay」驱动深浅边界（每次最多等待 60s）。
 */
@Composable
fun MyBabysitterTheme(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    // 同步兜底：首帧先用同步读取的外观选择。
    val initialChoice = remember(ctx) { AppearanceStore.peekChoice(ctx) }
    // The peeked value is the initial state, so the first frame already reflects the persisted
    // choice before the flow emits.
    val choiceState = AppearanceStore.choice(ctx).collectAsStateWithLifecycle(initialValue = initialChoice)

    // 定时边界守护：到达边界时 bump 一次，触发深浅重算。
    val boundaryTick = remember { mutableIntStateOf(0) }
    val mode = choiceState.value.mode
    val scheduleDay = choiceState.value.dayMinute
    val scheduleNight = choiceState.value.nightMinute
    // Keyed on mode and both schedule minutes, so changing any of them cancels and restarts this
    // loop; outside schedule mode it returns immediately and no timer runs.
    LaunchedEffect(mode, scheduleDay, scheduleNight) {
        if (choiceState.value.mode != AppearanceMode.Schedule) return@LaunchedEffect
        val zone = ZoneId.systemDefault()
        while (true) {
            val now = System.currentTimeMillis()
            // Day and night are re-read from the current state on each pass rather than taken from
            // the captured keys.
            val day = choiceState.value.dayMinute
            val night = choiceState.value.nightMinute
            val nextBoundary = nextAppearanceBoundaryMillis(now, day, night, zone)
            // Sleeps until the next boundary but clamps the wait to between 1 ms and 60 s. For
            // example, with a boundary 90,000 ms away the loop first waits 60,000 ms without
            // bumping, then computes 30,000 ms and waits again. A past or zero remaining time
            // becomes 1 ms rather than a zero delay.
            delay((nextBoundary - now).coerceAtLeast(1L).coerceAtMost(60_000L))
            // The tick is bumped only once the boundary has actually passed; the capped 60 s
            // wakeups otherwise just recompute the wait.
            if (System.currentTimeMillis() >= nextBoundary) {
                boundaryTick.intValue += 1
            }
        }
    }

    // Remembered per tick, so the clock is read only when settings change or a boundary is
    // crossed; for example, 19:45 gives 19*60+45 = 1185. Outside schedule mode the value stays at
    // 0.
    val minuteOfDay =
        remember(mode, scheduleDay, scheduleNight, boundaryTick.intValue) {
            if (mode != AppearanceMode.Schedule) {
                0
            } else {
                val now = LocalTime.now()
                now.hour * 60 + now.minute
            }
        }
    val dark =
        resolveDark(
            mode = mode,
            systemDark = isSystemInDarkTheme(),
            nowMinute = minuteOfDay,
            dayMinute = scheduleDay,
            nightMinute = scheduleNight,
        )
    val palette = appPalette(dark)

    // 无障碍：本地减弱动效开关 与 系统「移除动画」任一开启即开。
    val reducedMotion = rememberSystemReducedMotion() || choiceState.value.reduceMotion

    val view = LocalView.current
    // Runs after every successful composition, so the window background and bar icon colors follow
    // changes to the palette and to dark.
    SideEffect {
        // If the view's context is not an Activity, or it has no window, the window styling is
        // skipped.
        val activity = view.context as? Activity ?: return@SideEffect
        val window = activity.window ?: return@SideEffect
        // 窗口底设为主题底，避免键盘收起/换屏瞬间露出白底。
        window.setBackgroundDrawable(ColorDrawable(palette.bg.toArgb()))
        val controller = WindowCompat.getInsetsController(window, view)
        // 深底 => 浅色 status bar 图标（appearanceLightStatusBars=false）；浅底反之。导航栏同理。
        controller.isAppearanceLightStatusBars = !dark
        controller.isAppearanceLightNavigationBars = !dark
    }

    // 字号档经 Density 注入，全树文字随之缩放。
    val appDensity = appFontDensity(choiceState.value.fontStep)

    // 界面语言 + 显示字体：非免费字体仅对会员生效。
    val renderUiLanguage = uiLanguage()
    // Membership is looked up only when a non-free font is chosen and the language uses sketch
    // text; otherwise false is used and no auth or membership flows are collected.
    val isPersonalFontMember =
        if (
            renderUiLanguage.usesSketchText &&
            !choiceState.value.fontId.isFree
        ) {
            personalFontMembership()
        } else {
            false
        }
    val textFont = selectedTextFont(choiceState.value.fontId, renderUiLanguage, isPersonalFontMember)
    CompositionLocalProvider(
        LocalDensity provides appDensity,
        LocalAppPalette provides palette,
        LocalReducedMotion provides reducedMotion,
        LocalAppTextFont provides textFont,
    ) {
        MaterialTheme(
            colorScheme = appColorScheme(palette, dark),
            shapes = appShapes,
            typography = appTypography(palette, textFont),
            content = { ProvideBoilClock(content) },
        )
    }
}

/** 当前登录账号是否为会员；未登录时为 false。 */
@Composable
private fun personalFontMembership(): Boolean {
    val context = LocalContext.current
    // Created once and kept for as long as this composable stays in the composition.
    val authRepo = remember { AuthRepository() }
    val session by authRepo.sessionStatus.collectAsStateWithLifecycle()
    val userId = (session as? SessionState.Authenticated)?.userId
    // A signed-out session returns false before entering the keyed block, so no membership flow is
    // created for it.
    if (userId == null) return false
    // userId 入 key：换账号时重建会员状态，避免旧账号的值残留给新账号。
    return key(userId) {
        val isMemberFlow = remember(context, userId) { MembershipStore.isMemberFlow(context, userId) }
        // The initial value is false, so the paid font is not applied until the stored membership
        // flow reports true.
        isMemberFlow.collectAsStateWithLifecycle(initialValue = false).value
    }
}

@Composable
private fun selectedTextFont(
    fontId: AppFontId,
    uiLanguage: AppLanguage,
    isMember: Boolean,
): FontFamily {
    // A downloaded file is looked up only when all three conditions hold; in every other case
    // downloadedFont is null.
    val downloadedFont =
        if (uiLanguage.usesSketchText && !fontId.isFree && isMember) {
            val context = LocalContext.current
            val repository = remember(context) { FontDownloadRepository(context) }
            // The cache-change value serves as a remember key, so a completed or removed download
            // triggers a fresh file lookup.
            val cacheVersion =
                FontDownloadRepository.cacheChanges
                    .collectAsStateWithLifecycle()
                    .value
            remember(repository, fontId, cacheVersion) {
                repository.downloadedFile(fontId)
            }
        } else {
            null
        }
    // The trial flag simply mirrors usesSketchText, and availability is just whether a downloaded
    // file was found.
    val resolvedFontId =
        resolveActiveFont(
            selected = fontId,
            isMember = isMember,
            isChinese = uiLanguage.usesSketchText,
            isDownloaded = downloadedFont != null,
        )
    val context = LocalContext.current
    // The resolved id and the possibly null downloaded file are both passed to textFontFamily,
    // which builds the FontFamily.
    return textFontFamily(resolvedFontId, downloadedFont, context)
}
