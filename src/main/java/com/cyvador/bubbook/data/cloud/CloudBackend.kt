/*
 * Single suspend contract through which table queries, upserts, revision paging, RPC and object
 * storage all pass. Rows and responses travel as JSON text or JsonElement trees, and conversion to
 * typed values is left to the exposed codec.
 */
package com.cyvador.bubbook.data.cloud

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * 后端数据服务契约。表以 [CloudTables] 的表名为键；行在本接口两侧均为 JSON 文本（由 [codec] 编解码）。
 * RPC 与对象存储同样经本接口。
 */
interface CloudBackend {

    /**
     * Converts between typed values and the JSON text these methods exchange; the extension
     * helpers route every typed call through it.
     */
    val codec: CloudCodec

    /** 按相等条件查询，返回 JSON 文本。 */
    suspend fun select(table: String, where: List<CloudEq>): String

    /** upsert [rows]（JSON 数组），返回响应的 JSON 文本。 */
    suspend fun upsert(table: String, rows: JsonArray, ignoreDuplicates: Boolean = false): String

    /** 分页查询 [after] 与 [through] 之间修订的行，返回 JSON 文本。 */
    suspend fun selectRevisionPage(
        table: String,
        after: Long,
        through: Long,
        limit: Long,
        where: List<CloudEq> = emptyList(),
    ): String

    /**
     * Applies a JSON patch to the rows matching the equality conditions in where, returning the
     * response JSON text.
     */
    suspend fun update(table: String, patch: JsonElement, where: List<CloudEq>): String

    /**
     * Unlike the other table calls, returns no body.
     */
    suspend fun delete(table: String, where: List<CloudEq>)

    /** 调用 RPC；[params] 为参数对象（无参为 null），返回 JSON 文本。 */
    suspend fun rpc(function: String, params: JsonObject? = null): String

    /** 上传对象。 */
    suspend fun uploadObject(bucket: String, key: String, bytes: ByteArray, contentType: String, upsert: Boolean)

    /** 下载对象的原始字节。 */
    suspend fun downloadObject(bucket: String, key: String): ByteArray

    /** 删除对象；区分不存在（幂等成功）与真实失败。 */
    suspend fun deleteObject(bucket: String, key: String): ObjectDelete
}
