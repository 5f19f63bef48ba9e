package com.cyvador.bubbook.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.vector.ImageVector

/** 由图标与柔和色、着色组成的类型样式。 */
data class TypeStyle(val icon: ImageVector, val soft: ComposeColor, val tint: ComposeColor)

/**
 * 取某种记录类型在调色板里的主色。
 * 自定义类型的颜色来自类型行，不走这里。
 */
internal fun AppPalette.recordColor(type: String): Color = when (type) {
    "breast" -> breast
    "diary" -> breast
    "first" -> breast
    "bottle" -> bottle
    "pump" -> inventory
    "diaper" -> diaper
    "food" -> food
    "tonic" -> tonic
    "sleep" -> sleep
    "temperature" -> temperature
    "vaccine" -> vaccine
    "medicine" -> medicine
    "bath" -> bath
    "growth" -> growth
    "walk" -> walk
    "jaundice" -> food  // 黄疸借用 food 的颜色
    "custom" -> error("自定义记录颜色来自类型行，不能走调色板")
    else -> error("未知记录类型: $type")
}

/** 按 type 字符串和给定 palette 拿到 icon + 颜色。 */
internal fun typeStyle(type: String, p: AppPalette): TypeStyle = when (type) {
    "breast" -> TypeStyle(LucideIcons.Heart, p.breastSoft, p.breastTint)
    "diary" -> TypeStyle(LucideIcons.BookOpen, p.breastSoft, p.breastTint)
    "first" -> TypeStyle(LucideIcons.Star, p.breastSoft, p.breastTint)
    "bottle" -> TypeStyle(LucideIcons.BabyBottle, p.bottleSoft, p.bottleTint)
    "pump" -> TypeStyle(LucideIcons.Droplet, p.inventorySoft, p.inventoryTint)
    "diaper" -> TypeStyle(LucideIcons.BabyDiaper, p.diaperSoft, p.diaperTint)
    "food" -> TypeStyle(LucideIcons.Utensils, p.foodSoft, p.foodTint)
    "tonic" -> TypeStyle(LucideIcons.Pipette, p.tonicSoft, p.tonicTint)
    "sleep" -> TypeStyle(LucideIcons.Moon, p.sleepSoft, p.sleepTint)
    "temperature" -> TypeStyle(LucideIcons.Thermometer, p.temperatureSoft, p.temperatureTint)
    "vaccine" -> TypeStyle(LucideIcons.Syringe, p.vaccineSoft, p.vaccineTint)
    "medicine" -> TypeStyle(LucideIcons.Pill, p.medicineSoft, p.medicineTint)
    "bath" -> TypeStyle(LucideIcons.Bath, p.bathSoft, p.bathTint)
    "growth" -> TypeStyle(LucideIcons.Sprout, p.growthSoft, p.growthTint)
    "walk" -> TypeStyle(LucideIcons.Footprints, p.walkSoft, p.walkTint)
    "jaundice" -> TypeStyle(LucideIcons.Sun, p.foodSoft, p.foodTint)
    "custom" -> error("自定义记录图标来自类型行，不能走类型表")
    else -> error("未知记录类型: $type")
}
