/*
 * Gives each food category a fixed string key. CATALOG lists nine of these keys in the order
 * foods.json must follow, because FoodCatalog checks the list for exact, ordered equality.
 */
package com.cyvador.bubbook.data.food

/**
 * 食物分类键词表。
 * FoodCatalog 启动校验要求分类键列表 ≡ CATALOG —— 词典分类变了
 * 必须同步改这里。
 */
object FoodCategories {
    const val GRAIN = "grain"      // 谷薯
    const val VEG = "veg"          // 蔬菜
    const val FRUIT = "fruit"      // 水果
    const val EGG = "egg"          // 蛋类
    const val MEAT = "meat"        // 肉类
    const val SEAFOOD = "seafood"  // 海鲜
    const val BEAN = "bean"        // 豆类
    const val DAIRY = "dairy"      // 乳制品
    const val NUT = "nut"          // 坚果
    /**
     * CUSTOM is left out of CATALOG, so a dictionary category keyed "custom" would fail the
     * FoodCatalog check.
     */
    const val CUSTOM = "custom"    // 未录食物

    /** 词典（foods.json）的分类键顺序，FoodCatalog 启动时按此校验。 */
    val CATALOG: List<String> = listOf(GRAIN, VEG, FRUIT, EGG, MEAT, SEAFOOD, BEAN, DAIRY, NUT)
}
