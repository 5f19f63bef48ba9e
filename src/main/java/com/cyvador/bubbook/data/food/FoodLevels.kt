/*
 * Stable string keys for the four sensitivity levels used in the food mark level column. require
 * uses check, so any other value throws IllegalStateException.
 */
package com.cyvador.bubbook.data.food

/**
 * 食物敏感程度四档稳定键。
 */
object FoodLevels {
    const val NONE = "none"         // 未设
    const val MILD = "mild"         // 较敏感
    const val CLEAR = "clear"       // 明显敏感
    const val ALLERGY = "allergy"   // 过敏

    /** 全部合法值。 */
    val ALL: List<String> = listOf(NONE, MILD, CLEAR, ALLERGY)

    /** 防御性校验：level 不在集合中时抛错。 */
    fun require(level: String) {
        check(level in ALL) { "未知敏感程度: $level" }
    }
}
