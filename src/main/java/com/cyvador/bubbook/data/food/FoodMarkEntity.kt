/*
 * Stores one row per food mark for a baby, with an index on babyId that serves the per-baby query
 * and delete. Reactions are kept as JSON text in a single column and decoded by
 * decodeFoodReactions each time reactions() is called.
 */
package com.cyvador.bubbook.data.food

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * 宝宝的食物敏感程度记录。
 *
 * 反应症状以 JSON 数组文本存于 [reactionsJson]，由 reactions() 解码。
 */
@Entity(
    tableName = "food_marks",
    indices = [Index("babyId", "updatedAt"), Index("updatedAt")]
)
/**
 * The column defaults exist only in the SQL schema, and the constructor has none, so every field
 * must be passed. deleted marks rows that observeActiveByBaby hides, and dirty marks rows that
 * getDirty returns.
 */
data class FoodMarkEntity(
    @PrimaryKey
    val id: UUID,
    // 所属宝宝 id
    val babyId: UUID,

    // 食物中文名
    @ColumnInfo(name = "name")
    val name: String,

    // 敏感程度，取 FoodLevels 中的值
    @ColumnInfo(name = "level")
    val level: String,

    // 反应症状的 JSON 数组文本
    @ColumnInfo(name = "reactionsJson")
    val reactionsJson: String,

    @ColumnInfo(name = "note")
    val note: String,

    @ColumnInfo(name = "deleted")
    val deleted: Boolean,

    @ColumnInfo(name = "dirty")
    val dirty: Boolean,

    @ColumnInfo(name = "createdAt")
    val createdAt: Long,

    @ColumnInfo(name = "updatedAt")
    val updatedAt: Long
) {
    /** 反应症状列表（reactionsJson 解码）。 */
    fun reactions(): List<String> = decodeFoodReactions(reactionsJson)
}
