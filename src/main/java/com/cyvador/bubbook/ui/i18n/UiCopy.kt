/*
 * Wraps string lookup in a function taking an id and optional format arguments; the companion
 * builds one from Resources, or from a Context passed through forAppLanguage.
 */
package com.cyvador.bubbook.ui.i18n

import android.content.Context
import android.content.res.Resources
import com.cyvador.bubbook.data.datastore.forAppLanguage
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.traces.FirstPresets
import com.cyvador.bubbook.data.traces.FoodRecordData
import com.cyvador.bubbook.data.traces.JaundiceRecordData
import com.cyvador.bubbook.data.traces.JaundiceUnits
import com.cyvador.bubbook.data.traces.firstIsPreset
import com.cyvador.bubbook.data.traces.mealFoods
import com.cyvador.bubbook.ui.record.formatDecimal

/** Resolves string resources, with or without format arguments:
 * `copy(R.string.x)` and `copy(R.string.y, arg)`.
 */
class UiCopy(private val impl: (Int, Array<out Any>) -> String) {
 operator fun invoke(id: Int, vararg args: Any): String = impl(id, args)

 companion object {
 fun from(context: Context): UiCopy {
 val localized = forAppLanguage(context)
 return from(localized.resources)
 }

 fun from(res: Resources): UiCopy = UiCopy { id, args ->
 if (args.isEmpty()) res.getString(id) else res.getString(id, *args)
 }
 }
}

/*
 * Turns stored record keys and preset values into Android string resource ids, and pairs them with
 * a UiCopy to produce display text. Closed sets, namely record types, meal slots, acceptance,
 * comfort and diaper types, throw on an unknown key, so a bad stored value fails loudly. Open
 * sets, such as presets for milk, food, medicine, tonic, bath, mood, weather, sites, colors and
 * textures, return null for a custom value, and each matching label helper then shows the stored
 * text unchanged. `rememberUiCopy` is the Compose entry point; the remaining functions are plain
 * lookups that callers feed a UiCopy into.
 */
/** Composable 侧读取文案；Resources 或 Configuration 变化时重建。 */
@Composable
fun rememberUiCopy(): UiCopy {
    // Reading these composition locals subscribes the caller to them, so a change triggers
    // recomposition here.
    val resources = LocalContext.current.resources
    // The configuration is read only to serve as a remember key below.
    val configuration = LocalConfiguration.current
    // Because both are keys, a new configuration rebuilds the UiCopy even when the resources
    // object compares equal.
    return remember(resources, configuration) { UiCopy.from(resources) }
}

/**
 * The same seventeen type keys appear in the short-title and quick-subtitle maps below. A new type
 * must be added to all three, or the missing lookup throws IllegalStateException through error. In
 * the quick map, "diary" reuses the diary write-action string rather than a record_quick entry.
 */
fun recordTitleRes(type: String): Int = when (type) {
    "bottle" -> R.string.record_title_bottle
    "food" -> R.string.record_title_food
    "sleep" -> R.string.record_title_sleep
    "diaper" -> R.string.record_title_diaper
    "breast" -> R.string.record_title_breast
    "temperature" -> R.string.record_title_temperature
    "growth" -> R.string.record_title_growth
    "vaccine" -> R.string.record_title_vaccine
    "walk" -> R.string.record_title_walk
    "bath" -> R.string.record_title_bath
    "pump" -> R.string.record_title_pump
    "medicine" -> R.string.record_title_medicine
    "tonic" -> R.string.record_title_tonic
    "jaundice" -> R.string.record_title_jaundice
    "first" -> R.string.record_title_first
    "diary" -> R.string.record_title_diary
    "custom" -> R.string.record_title_custom
    else -> error("未知记录类型: $type")
}

/** 记录类型的短称。 */
fun recordShortTitleRes(type: String): Int = when (type) {
    "bottle" -> R.string.record_short_bottle
    "food" -> R.string.record_short_food
    "sleep" -> R.string.record_short_sleep
    "diaper" -> R.string.record_short_diaper
    "breast" -> R.string.record_short_breast
    "temperature" -> R.string.record_short_temperature
    "growth" -> R.string.record_short_growth
    "vaccine" -> R.string.record_short_vaccine
    "walk" -> R.string.record_short_walk
    "bath" -> R.string.record_short_bath
    "pump" -> R.string.record_short_pump
    "medicine" -> R.string.record_short_medicine
    "tonic" -> R.string.record_short_tonic
    "jaundice" -> R.string.record_short_jaundice
    "first" -> R.string.record_short_first
    "diary" -> R.string.record_short_diary
    "custom" -> R.string.record_short_custom
    else -> error("未知记录类型: $type")
}

/** 记录类型的快速记录副标题。 */
fun recordQuickSubRes(type: String): Int = when (type) {
    "bottle" -> R.string.record_quick_bottle
    "food" -> R.string.record_quick_food
    "sleep" -> R.string.record_quick_sleep
    "diaper" -> R.string.record_quick_diaper
    "breast" -> R.string.record_quick_breast
    "temperature" -> R.string.record_quick_temperature
    "growth" -> R.string.record_quick_growth
    "vaccine" -> R.string.record_quick_vaccine
    "walk" -> R.string.record_quick_walk
    "bath" -> R.string.record_quick_bath
    "pump" -> R.string.record_quick_pump
    "medicine" -> R.string.record_quick_medicine
    "tonic" -> R.string.record_quick_tonic
    "jaundice" -> R.string.record_quick_jaundice
    "first" -> R.string.record_quick_first
    "diary" -> R.string.diary_write_action
    "custom" -> R.string.record_quick_custom
    else -> error("未知记录类型: $type")
}

/** 预置奶类对应的本地化标签；自定义奶类返回 null，由调用方回退到原值。 */
fun bottlePresetLabelRes(stored: String): Int? = when (stored) {
    "奶粉" -> R.string.preset_formula
    "母乳袋" -> R.string.preset_milk_bag
    "水" -> R.string.preset_water
    else -> null
}

/** 奶种显示名：预置按当前语言取文案；其它原样展示。 */
fun bottleTypeLabel(stored: String, copy: UiCopy): String =
    bottlePresetLabelRes(stored)?.let { copy(it) } ?: stored

/** 辅食种类预置标签；其它返回 null，由调用方回退到原值。 */
fun foodPresetLabelRes(stored: String): Int? = when (stored) {
    "米糊" -> R.string.preset_food_cereal
    "粥" -> R.string.preset_food_porridge
    "肉" -> R.string.preset_food_meat
    "菜" -> R.string.preset_food_veg
    "蛋" -> R.string.preset_food_egg
    "鱼" -> R.string.preset_food_fish
    else -> null
}

/**
 * A preset key such as the porridge entry resolves to preset_food_porridge in the current
 * language; any other food name is returned exactly as stored.
 */
fun foodTypeLabel(stored: String, copy: UiCopy): String =
    foodPresetLabelRes(stored)?.let { copy(it) } ?: stored

/** 辅食这顿时段；空串对应未选时段。 */
@StringRes
fun foodMealLabelRes(stored: String): Int = when (stored) {
    "morning" -> R.string.food_meal_morning
    "noon" -> R.string.food_meal_noon
    "afternoon" -> R.string.food_meal_afternoon
    "evening" -> R.string.food_meal_evening
    "" -> R.string.food_meal_none
    else -> error("未知这顿时段: $stored")
}

/** 吃得怎样；空串返回 null 由调用方不展示。 */
@StringRes
fun foodAcceptanceLabelRes(stored: String): Int? = when (stored) {
    "all" -> R.string.food_acceptance_all
    "some" -> R.string.food_acceptance_some
    "taste" -> R.string.food_acceptance_taste
    "refused" -> R.string.food_acceptance_refused
    "" -> null
    else -> error("未知吃得怎样: $stored")
}

/** 吃完之后；空串返回 null 由调用方不展示。 */
@StringRes
fun foodComfortLabelRes(stored: String): Int? = when (stored) {
    "fine" -> R.string.food_comfort_fine
    "uneasy" -> R.string.food_comfort_uneasy
    "" -> null
    else -> error("未知吃完之后: $stored")
}

/** 一餐的摘要：吃了什么 · 吃得怎样。 */
fun foodMealLine(data: FoodRecordData, copy: UiCopy): String {
    // Each food from mealFoods is localized separately and joined with " · ". Stored presets and
    // custom names can therefore mix in one line.
    val foods = data.mealFoods().joinToString(" · ") { foodTypeLabel(it, copy) }
    // An empty acceptance yields null and the line is just the foods. An acceptance of "all" turns
    // "A · B" into "A · B · <all label>". An unrecognised acceptance throws, and comfort is never
    // included.
    return foodAcceptanceLabelRes(data.acceptance)?.let { copy(it) }?.let { "$foods · $it" } ?: foods
}

/** 部位的存储 key 是中文；展示按界面语言取文案，其它返回 null。 */
fun jaundiceSiteLabelRes(stored: String): Int? = when (stored) {
    "额头" -> R.string.jaundice_site_forehead
    "胸口" -> R.string.jaundice_site_chest
    else -> null
}

/**
 * Sites outside the two presets are shown under their stored name.
 */
fun jaundiceSiteLabel(stored: String, copy: UiCopy): String =
    jaundiceSiteLabelRes(stored)?.let { copy(it) } ?: stored

/** 速记的部位行：部位 数值 · … 单位；小数位数跟着单位走。 */
fun jaundiceSitesLine(data: JaundiceRecordData, copy: UiCopy): String {
    // The unit is appended once, after all sites, and its decimal count formats every value. Two
    // sites give "<forehead> v1 · <chest> v2 <unit>". With no sites the result is only a space
    // followed by the unit.
    return data.sites.joinToString(" · ") { site ->
        "${jaundiceSiteLabel(site.name, copy)} ${formatDecimal(site.value, JaundiceUnits.decimals(data.unit))}"
    } + " ${data.unit}"
}

/** 首次预置里程碑对应的本地化标签；自定义文本返回 null，由调用方原样展示。 */
fun firstPresetLabelRes(stored: String): Int? = when (stored) {
    "笑了" -> R.string.first_preset_smile
    "翻身" -> R.string.first_preset_roll
    "叫人" -> R.string.first_preset_call
    "坐住" -> R.string.first_preset_sit
    "爬" -> R.string.first_preset_crawl
    "走路" -> R.string.first_preset_walk
    "长牙" -> R.string.first_preset_tooth
    else -> null
}

/**
 * Returns null for any mood not in the five presets, so diaryMoodLabel falls back to the stored
 * mood.
 */
fun diaryMoodLabelRes(mood: String): Int? = when (mood) {
    "小进步" -> R.string.diary_mood_milestone
    "咯咯笑" -> R.string.diary_mood_giggle
    "黏人" -> R.string.diary_mood_clingy
    "睡得香" -> R.string.diary_mood_slept_well
    "累但值得" -> R.string.diary_mood_worth_it
    else -> null
}

/** 预置心情的展示名；自定义心情原样展示。 */
fun diaryMoodLabel(mood: String, copy: UiCopy): String =
    diaryMoodLabelRes(mood)?.let { copy(it) } ?: mood

/**
 * The same pattern applies to weather: non-preset weather yields null and is shown as stored.
 */
fun diaryWeatherLabelRes(weather: String): Int? = when (weather) {
    "晴" -> R.string.diary_weather_sunny
    "多云" -> R.string.diary_weather_cloudy
    "阴" -> R.string.diary_weather_overcast
    "雨" -> R.string.diary_weather_rain
    "雪" -> R.string.diary_weather_snow
    "大风" -> R.string.diary_weather_windy
    else -> null
}

/** 预置天气的展示名；自定义天气原样展示。 */
fun diaryWeatherLabel(weather: String, copy: UiCopy): String =
    diaryWeatherLabelRes(weather)?.let { copy(it) } ?: weather

/**
 * 第一次事件文案：预置里程碑带前缀成句；自定义文本本身就是句子，原样展示。
 */
fun firstPhrase(event: String, copy: UiCopy): String {
    // Trimming lets a preset padded with whitespace still match its key, and it makes the blank
    // check below catch whitespace-only input.
    val stored = event.trim()
    // A blank event throws IllegalStateException instead of rendering an empty phrase.
    check(stored.isNotEmpty()) { "第一次没有写下发生了什么" }
    // firstIsPreset decides the branch. Only presets are wrapped in the sentence template; custom
    // text is already a sentence.
    return if (firstIsPreset(stored)) {
        // Cross-checks firstIsPreset against FirstPresets.KEYS, so the two can't silently
        // disagree.
        check(stored in FirstPresets.KEYS) { "第一次预置对不上: $stored" }
        // Every key in FirstPresets.KEYS must have an entry in firstPresetLabelRes. Adding a
        // preset there without a label makes this throw.
        val labelRes = checkNotNull(firstPresetLabelRes(stored)) { "第一次预置没有文案: $stored" }
        // The localized milestone label is passed as the format argument of home_phrase_first, so
        // the sentence wording comes from the template.
        copy(R.string.home_phrase_first, copy(labelRes))
    } else {
        // Custom text is returned trimmed but otherwise unchanged.
        stored
    }
}

/** 药名预置标签；自定义名返回 null，由调用方原样展示。 */
fun medicinePresetLabelRes(stored: String): Int? = when (stored) {
    "对乙酰氨基酚" -> R.string.preset_med_paracetamol
    "布洛芬" -> R.string.preset_med_ibuprofen
    else -> null
}

/**
 * Localizes the two preset drug names; any other medicine name passes through as stored.
 */
fun medicineNameLabel(stored: String, copy: UiCopy): String =
    medicinePresetLabelRes(stored)?.let { copy(it) } ?: stored

/** 营养补剂预置标签；自定义名返回 null，由调用方原样展示。 */
fun tonicPresetLabelRes(stored: String): Int? = when (stored) {
    "维生素D" -> R.string.preset_tonic_vd
    "DHA" -> R.string.preset_tonic_dha
    "AD" -> R.string.preset_tonic_ad
    "益生菌" -> R.string.preset_tonic_probiotic
    else -> null
}

/**
 * Tonic names follow the same rule: the four presets are localized and others pass through.
 */
fun tonicNameLabel(stored: String, copy: UiCopy): String =
    tonicPresetLabelRes(stored)?.let { copy(it) } ?: stored

/** 洗护备注预置标签；自定义备注返回 null，由调用方原样展示。 */
fun bathPresetLabelRes(stored: String): Int? = when (stored) {
    "沐浴露" -> R.string.preset_bath_wash
    "洗发露" -> R.string.preset_bath_shampoo
    else -> null
}

/**
 * Bath tags outside the two presets are shown as stored.
 */
fun bathTagLabel(stored: String, copy: UiCopy): String =
    bathPresetLabelRes(stored)?.let { copy(it) } ?: stored

/** 尿布类型的标签；未知取值直接报错。 */
fun diaperTypeLabelRes(key: String): Int = when (key) {
    "pee" -> R.string.diaper_pee
    "poop" -> R.string.diaper_poop
    "mixed" -> R.string.diaper_mixed
    else -> error("未知尿布类型取值: $key")
}

/**
 * "其他" maps to the shared action_other string, the same resource the poop-color map uses.
 */
fun peeColorLabelRes(stored: String): Int? = when (stored) {
    "无色" -> R.string.diaper_pee_color_clear
    "淡黄" -> R.string.diaper_pee_color_pale
    "深黄" -> R.string.diaper_pee_color_dark
    "粉/红" -> R.string.diaper_pee_color_pink
    "其他" -> R.string.action_other
    else -> null
}

/**
 * A pee color that is not a preset is shown as stored.
 */
fun peeColorLabel(stored: String, copy: UiCopy): String =
    peeColorLabelRes(stored)?.let { copy(it) } ?: stored

/**
 * Includes the same "其他" to action_other mapping as the pee colors. Any other unlisted color
 * returns null.
 */
fun poopColorLabelRes(stored: String): Int? = when (stored) {
    "棕" -> R.string.diaper_poop_color_brown
    "芥末黄" -> R.string.diaper_poop_color_mustard
    "黄" -> R.string.diaper_poop_color_yellow
    "绿" -> R.string.diaper_poop_color_green
    "黑" -> R.string.diaper_poop_color_black
    "其他" -> R.string.action_other
    else -> null
}

/**
 * An unlisted poop color falls back to the stored value.
 */
fun poopColorLabel(stored: String, copy: UiCopy): String =
    poopColorLabelRes(stored)?.let { copy(it) } ?: stored

/**
 * The five textures are the only localized values; anything else yields null.
 */
fun poopTextureLabelRes(stored: String): Int? = when (stored) {
    "颗粒" -> R.string.diaper_texture_pellets
    "软便" -> R.string.diaper_texture_soft
    "糊状" -> R.string.diaper_texture_mushy
    "水样" -> R.string.diaper_texture_watery
    "成形" -> R.string.diaper_texture_formed
    else -> null
}

/**
 * A custom texture is shown exactly as stored.
 */
fun poopTextureLabel(stored: String, copy: UiCopy): String =
    poopTextureLabelRes(stored)?.let { copy(it) } ?: stored

/** 计时按钮的文案。 */
@StringRes
fun timerToggleLabelRes(running: Boolean, resumable: Boolean): Int = when {
    // Running wins over resumable, so running = true with resumable = true shows pause.
    running -> R.string.record_timer_pause
    // Resume appears only when not running but resumable. When both are false the label is start.
    resumable -> R.string.record_timer_resume
    else -> R.string.record_timer_start
}
