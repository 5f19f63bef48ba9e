/*
 * Derives one deterministic mark id per baby and food name, and converts reaction lists to and
 * from JSON text for storage.
 */
package com.cyvador.bubbook.data.food

import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** 备注最大长度 */
const val FOOD_MARK_NOTE_MAX = 200

/** 反应预设词条 */
val FOOD_REACTION_PRESETS = listOf("嘴周发红", "起疹子", "拉肚子", "吐了", "红屁股", "便秘")

private val reactionsJson = Json { encodeDefaults = false }

/** 宝宝+食物名 至多一条：id 由 "babyId:food:name" 的 UTF-8 字节生成确定性 UUID */
fun foodMarkId(babyId: UUID, name: String): UUID {
    // The exact name is hashed untrimmed and case-sensitive, so "rice" and " rice" give different
    // ids, while repeated calls with the same pair always give the same UUID.
    val bytes = "$babyId:food:$name".toByteArray(Charsets.UTF_8)
    return UUID.nameUUIDFromBytes(bytes)
}

fun encodeFoodReactions(reactions: List<String>): String =
    reactionsJson.encodeToString(ListSerializer(String.serializer()), reactions)

/**
 * Throws a SerializationException when raw is not a JSON array of strings.
 */
fun decodeFoodReactions(raw: String): List<String> =
    reactionsJson.decodeFromString(ListSerializer(String.serializer()), raw)
