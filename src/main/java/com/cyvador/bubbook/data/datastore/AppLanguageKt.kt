/*
 * Converts between locale lists and AppLanguage, applies the chosen language through AppCompat and
 * publishes a change counter. parseAppLanguage reads the stored app locales strictly, while
 * resolveSystemLanguage picks the first supported system language and falls back to English.
 * setApplicationLanguage writes the list from toLocaleList and then bumps localeEpoch so observers
 * can rebuild. forAppLanguage builds a context from effectiveUiLocales.
 */
@file:JvmName("AppLanguageKt")

package com.cyvador.bubbook.data.datastore

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** 读当前 app locale（来自 AppCompat 的应用 locale 列表）。 */
fun currentAppLanguage(): AppLanguage = parseAppLanguage(AppCompatDelegate.getApplicationLocales())

/**
 * 解析 LocaleListCompat → AppLanguage。
 * 空 list（即跟随系统）→ System；非空只取第一个语言。
 */
fun parseAppLanguage(list: LocaleListCompat): AppLanguage =
    if (list.isEmpty) AppLanguage.System else parseAppLanguageTags(list.toLanguageTags())

/** 解析逗号分隔的 BCP-47 标签串（取首段主语言 primarysubtag）→ AppLanguage。空串 → System。*/
fun parseAppLanguageTags(tags: String): AppLanguage {
    // With limit = 2 the string is split only at the first comma, so "en-US,zh-CN" gives "en-US".
    val first = tags.split(",", limit = 2).first().trim()
    if (first.isEmpty()) return AppLanguage.System
    // 取首段主语言（"en-US" → "en"）。
    val primary = first.replace('_', '-').substringBefore('-').lowercase()
    // Unlike resolveSystemLanguage, an unsupported tag such as "fr" throws IllegalStateException
    // through error instead of falling back.
    return when (primary) {
        "zh" -> AppLanguage.Zh
        "en" -> AppLanguage.En
        "ja" -> AppLanguage.Ja
        "ko" -> AppLanguage.Ko
        else -> error("非法语言标签: $tags")
    }
}

/**
 * 把系统 locale（逗号分隔的 BCP-47 标签串）解析为四档语言之一。
 *
 * 取首个被支持的主语言；都不支持时回落到英文。
 * [AppLanguage.System]（无 tag）不会被返回。
 */
fun resolveSystemLanguage(systemLocaleTags: String): AppLanguage {
    for (raw in systemLocaleTags.split(",")) {
        // "zh_TW" becomes "zh-TW" and then "zh". For example, "fr-FR,ja-JP" skips fr and returns
        // Ja.
        val primary = raw.trim().replace('_', '-').substringBefore('-').lowercase()
        when (primary) {
            "zh" -> return AppLanguage.Zh
            "ja" -> return AppLanguage.Ja
            "ko" -> return AppLanguage.Ko
            "en" -> return AppLanguage.En
        }
    }
    // Reached when no tag matches, including blank input.
    return AppLanguage.En
}

/** 当前系统 locale 对应的语言档。 */
fun systemResolvedLanguage(): AppLanguage {
    // 优先用系统资源的 locale 列表；为空时退回 LocaleList.getDefault()。
    // 整串交给 resolver，由它挑第一个能识别的语言。
    val tags = Resources.getSystem().configuration.locales.toLanguageTags()
        .ifBlank { LocaleList.getDefault().toLanguageTags() }
    return resolveSystemLanguage(tags)
}

/**
 * System's empty tag maps to an empty list, which AppCompat treats as following the system. Every
 * other entry becomes a one-locale list.
 */
fun AppLanguage.toLocaleList(): LocaleListCompat =
    if (tag.isEmpty()) LocaleListCompat.getEmptyLocaleList()
    else LocaleListCompat.forLanguageTags(tag)

/**
 * 设置应用 locale 并通知订阅方：
 *  1. [AppCompatDelegate.setApplicationLocales] 写入新的应用 locale；
 *  2. [notifyLocaleChanged] 让 [localeEpoch] 自增。
 */
fun setApplicationLanguage(language: AppLanguage) {
    AppCompatDelegate.setApplicationLocales(language.toLocaleList())
    // Runs after the locale write, so the epoch changes only once AppCompat has the new list.
    notifyLocaleChanged()
}

/** 语言切换单调递增计数。订阅方监听后可强制重建。*/
val localeEpoch: StateFlow<Int> get() = localeEpochState
private val localeEpochState = MutableStateFlow(0)

/** 让 [localeEpoch] 自增；由 [setApplicationLanguage] 调用。*/
fun notifyLocaleChanged() {
    // update applies the increment atomically, so concurrent calls are each counted. A collector
    // may still see jumps larger than one, because StateFlow conflates values.
    localeEpochState.update { it + 1 }
}

/**
 * 用 app 的有效 UI 语言（见 [effectiveUiLocales]）派生一个上下文：
 * 复制当前 configuration，换上该 locale 列表后调用 createConfigurationContext。
 */
fun Context.forAppLanguage(): Context {
    val target = effectiveUiLocales(this)
    // The copy keeps the rest of the configuration and replaces only the locales, so the
    // receiver's own resources stay unchanged.
    val cfg = Configuration(resources.configuration).apply { setLocales(target) }
    return createConfigurationContext(cfg)
}

/** The same, for callers that pass the context as an argument. */
@JvmName("forAppLanguageOf")
fun forAppLanguage(context: Context): Context = context.forAppLanguage()

/**
 * 当前应用应使用的 UI locale 列表。
 *
 * 数据源优先级：
 *   1. AppCompat 的应用 locale 列表（非空时）；
 *   2. Android 13+ 系统 LocaleManager 的应用 locale（非空时）；
 *   3. `LocaleList.getDefault()`。
 */
fun effectiveUiLocales(context: Context): LocaleList {
    val stored = AppCompatDelegate.getApplicationLocales()
    // The tags are turned back into a platform LocaleList because AppCompat returns the compat
    // wrapper.
    if (!stored.isEmpty) return LocaleList.forLanguageTags(stored.toLanguageTags())
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Only on API 33 and above. An empty per-app list falls through to the default.
        context.getSystemService(LocaleManager::class.java)?.applicationLocales?.takeIf { !it.isEmpty }?.let { return it }
    }
    return LocaleList.getDefault()
}
