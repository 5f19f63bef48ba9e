/*
 * Holds category groups and summary counts, and builds a name index once, when the library is
 * constructed.
 */
package com.cyvador.bubbook.ui.food

/** 一次装配好的食物库快照 */
data class FoodLibrary(
    val groups: List<FoodGroup>,
    val tried: Int,
    val reacted: Int,
    val allergic: Int,
    /** 观察期中的清单食物 */
    val watching: List<FoodItem>,
) {
    // 按名称索引所有分组中的食物
    @Suppress("UnstableCollectionProperty")
    private val byName = groups.flatMap { it.items }.associateBy { it.name }

    /**
     * Returns null for unknown names; when names repeat, the last grouped item wins.
     */
    fun item(name: String): FoodItem? = byName[name]
}
