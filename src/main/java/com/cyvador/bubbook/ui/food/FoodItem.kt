package com.cyvador.bubbook.ui.food

import com.cyvador.bubbook.data.food.FoodMarkEntity

/** 单种食物：清单定义 + 派生的首次尝试（FoodEaten）/标记（FoodMark）/状态/观察天。 */
data class FoodItem(
    val name: String,
    val label: String,
    val category: String,
    val allergen: Boolean,
    val months: Int,
    val eaten: FoodEaten?,
    val mark: FoodMarkEntity?,
    val status: FoodStatus,
    val watchDay: Int?,
)
