/*
 * Loads the food dictionary from JSON, checks it, and builds a lookup by Chinese name. parse
 * decodes the text into a CatalogFile and hands its categories to the constructor, where the init
 * checks run and byName is built. get reads assets/foods.json once per process and caches the
 * result in a companion field. find is a plain map lookup, so it only works after a successful
 * build.
 */
package com.cyvador.bubbook.data.food

import android.content.Context
import java.io.IOException
import kotlinx.serialization.json.Json

/**
 * foods.json 词典的懒加载入口。启动校验（中文名 = 主键）：
 *  - 分类键列表（含顺序）≡ [FoodCategories.CATALOG]；
 *  - 全表中文名无重名；
 *  - 每项中文名非空、无前后空格、英文名非空。
 * 任一不过抛 [IllegalStateException]，不做容错。
 */
class FoodCatalog(
    val categories: List<CatalogCategory>,
) {
    /** 中文名 → (分类键, 项) 的索引 */
    private val byName: Map<String, Pair<String, CatalogFood>>

    init {
        check(categories.map { it.key } == FoodCategories.CATALOG) {
            "食物字典分类与 FoodCategories 不一致"
        }
        val all = categories.flatMap { cat -> cat.foods.map { it.zh to (cat.key to it) } }
        // toMap keeps one entry per key, so a repeated Chinese name shrinks the map: two items
        // with the same name give all.size 2 but a map size of 1, and the check fails.
        check(all.size == all.toMap().size) { "食物字典有重名" }
        for ((zh, pair) in all) {
            check(zh.isNotBlank() && zh == zh.trim()) { "食物名不规范: $zh" }
            check(pair.second.en.isNotBlank()) { "食物缺英文名: $zh" }
        }
        // The index is assigned only after every check passes, so a catalog that exists always has
        // a checked byName.
        byName = all.toMap()
    }

    /** 按中文名查 (分类键, 项)；未收录时返回 null。 */
    fun find(name: String): Pair<String, CatalogFood>? = byName[name]

    companion object {
        @Volatile
        private var cached: FoodCatalog? = null

        /**
         * With ignoreUnknownKeys false, any unexpected field in foods.json makes decoding throw.
         */
        private val json = Json { ignoreUnknownKeys = false }

        /** 直接从 JSON 文本构建 —— 构建时即过全部校验。 */
        fun parse(raw: String): FoodCatalog =
            FoodCatalog(json.decodeFromString(CatalogFile.serializer(), raw).categories)

        /** App 内懒加载 assets/foods.json（进程级缓存一份）。 */
        @Throws(IOException::class)
        fun get(context: Context): FoodCatalog = cached ?: synchronized(this) {
            // The second read inside the lock means that when threads race on the first call, only
            // one of them parses the file. If parsing throws, cached stays null and the next call
            // tries again.
            cached ?: run {
                val text = context.applicationContext.assets.open("foods.json")
                    .bufferedReader().use { it.readText() }
                val built = parse(text)
                cached = built
                built
            }
        }
    }
}
