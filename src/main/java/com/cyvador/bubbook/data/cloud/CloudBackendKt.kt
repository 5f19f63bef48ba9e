/*
 * Typed helpers over CloudBackend. Each reified helper captures the full KType with typeOf, so
 * generic arguments such as List<T> reach the codec intact. Values are encoded by the codec and
 * then reparsed into a JsonElement for the backend.
 */
@file:JvmName("CloudBackendKt")

package com.cyvador.bubbook.data.cloud

import kotlin.reflect.typeOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/** 等值条件：`column == value`。 */
infix fun String.eqTo(value: Any): CloudEq = CloudEq(this, value)

/** inline + reified 助手：直接以 Entity 类型收发 JSON 文本。 */
inline fun <reified T : Any> CloudBackend.encode(value: T): JsonElement =
    Json.decodeFromString(JsonElement.serializer(), codec.encode(typeOf<T>(), value))

inline fun <reified T> CloudBackend.decode(body: String): T = codec.decode(typeOf<T>(), body)

suspend inline fun <reified R> CloudBackend.rpcAs(function: String): R =
    codec.decode(typeOf<R>(), rpc(function))

/**
 * The params value must encode to a JSON object, because jsonObject throws
 * IllegalArgumentException for a bare string, number or list.
 */
suspend inline fun <reified P, reified R> CloudBackend.rpcAs(function: String, params: P): R =
    codec.decode(typeOf<R>(), rpc(function, Json.decodeFromString(JsonElement.serializer(), codec.encode(typeOf<P>(), params)).jsonObject))

/** upsert 单行并返回响应中的第一行；响应为空时抛出异常。 */
suspend inline fun <reified T> CloudBackend.upsertOne(table: String, row: T): T {
    val rows = JsonArray(listOf(Json.decodeFromString(JsonElement.serializer(), codec.encode(typeOf<T>(), row))))
    // first() throws NoSuchElementException when the decoded list is empty.
    return codec.decode<List<T>>(typeOf<List<T>>(), upsert(table, rows)).first()
}

/** 等值条件的函数写法：`eqTo(column, value)` 同 `column eqTo value`。 */
@JvmName("eqToColumn")
fun eqTo(column: String, value: Any): CloudEq = column eqTo value

/** 按实参类型解码 JSON 文本。 */
inline fun <reified T> CloudCodec.decode(body: String): T = decode(typeOf<T>(), body)

/** 按实参类型编码为 JSON 文本。 */
inline fun <reified T> CloudCodec.encode(value: T): String = encode(typeOf<T>(), value)
