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
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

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

/*
 * Derives one deterministic mark id per baby and food name, and converts reaction lists to and
 * from JSON text for storage.
 */
/** 备注最大长度 */
const val FOOD_MARK_NOTE_MAX = 200

/** 反应预设词条 */
val FOOD_REACTION_PRESETS = listOf("嘴周发红", "起疹子", "拉肚子", "吐了", "红屁股", "便秘")

private val reactionsFormat = Json { encodeDefaults = false }

/** 宝宝+食物名 至多一条：id 由 "babyId:food:name" 的 UTF-8 字节生成确定性 UUID */
fun foodMarkId(babyId: UUID, name: String): UUID {
    // The exact name is hashed untrimmed and case-sensitive, so "rice" and " rice" give different
    // ids, while repeated calls with the same pair always give the same UUID.
    val bytes = "$babyId:food:$name".toByteArray(Charsets.UTF_8)
    return UUID.nameUUIDFromBytes(bytes)
}

fun encodeFoodReactions(reactions: List<String>): String =
    reactionsFormat.encodeToString(ListSerializer(String.serializer()), reactions)

/**
 * Throws a SerializationException when raw is not a JSON array of strings.
 */
fun decodeFoodReactions(raw: String): List<String> =
    reactionsFormat.decodeFromString(ListSerializer(String.serializer()), raw)
