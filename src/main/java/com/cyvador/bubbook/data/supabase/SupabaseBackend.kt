/*
 * Implements the CloudBackend contract on top of a Supabase client. Table reads and writes go
 * through Postgrest queries that are narrowed by equality filters, and files go through Storage.
 * Values are encoded and decoded with the Postgrest serializer. Every table call returns the raw
 * response body text, which the caller decodes with codec. fontDownloadLink works separately: it
 * confirms a usable session, then posts to an edge function over HttpURLConnection using that
 * session's access token, and turns each failure into an IOException with a user-facing message.
 */
package com.cyvador.bubbook.data.supabase

import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.CloudCodec
import com.cyvador.bubbook.data.cloud.CloudEq
import com.cyvador.bubbook.data.cloud.ObjectDelete
import com.cyvador.bubbook.data.fonts.FontDownloadLink
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.filter.PostgrestFilterBuilder
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import kotlin.reflect.KType
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Restricts the query to `after < sync_revision <= through`, added as one `and=(...)` filter.
 */
fun PostgrestFilterBuilder.filterSyncRevisionRange(after: Long, through: Long) {
    and {
        gt("sync_revision", after)
        lte("sync_revision", through)
    }
}

object SupabaseBackend : CloudBackend {
    /**
     * This is a getter, so every use reads SupabaseProvider.client again; a replaced client takes
     * effect without reinitializing this object.
     */
    private val client: SupabaseClient get() = SupabaseProvider.client
    internal val auth get() = client.auth

    override val codec: CloudCodec = object : CloudCodec {
        override fun <T> encode(type: KType, value: T): String = client.postgrest.serializer.encode(type, value as Any)

        override fun <T> decode(type: KType, value: String): T = client.postgrest.serializer.decode(type, value)
    }

    /**
     * When params is null, the no-argument rpc overload is used; otherwise params is sent as the
     * argument object.
     */
    override suspend fun rpc(function: String, params: JsonObject?): String =
        if (params != null) client.postgrest.rpc(function, params).data else client.postgrest.rpc(function).data

    override suspend fun select(table: String, where: List<CloudEq>): String =
        client.from(table).select { filter { applyEq(where) } }.data

    /**
     * Returns rows with sync_revision above after (only when after is positive) and below through,
     * in ascending order, at most limit rows. Example: after 10, through 50, limit 20 yields up to
     * 20 rows from revisions 11 to 49.
     */
    override suspend fun selectRevisionPage(
        table: String,
        after: Long,
        through: Long,
        limit: Long,
        where: List<CloudEq>,
    ): String =
        client.from(table).select {
            filter {
                filterSyncRevisionRange(after, through)
                applyEq(where)
            }
            // Ascending order makes limit drop the highest revisions, so each page runs
            // contiguously upward from after.
            order("sync_revision", Order.ASCENDING)
            limit(limit)
        }.data

    /**
     * select() makes the response return the written rows, so data holds them; with
     * ignoreDuplicates true, conflicting rows are skipped.
     */
    override suspend fun upsert(table: String, rows: JsonArray, ignoreDuplicates: Boolean): String =
        client.from(table).upsert(rows.toList()) { this.ignoreDuplicates = ignoreDuplicates; select() }.data

    /**
     * The patch applies to every row matching all where pairs; an empty where adds no filter.
     */
    override suspend fun update(table: String, patch: JsonElement, where: List<CloudEq>): String =
        client.from(table).update(patch) { filter { applyEq(where) }; select() }.data

    /**
     * The response body is discarded, so failures surface only as thrown exceptions.
     */
    override suspend fun delete(table: String, where: List<CloudEq>) {
        client.from(table).delete { filter { applyEq(where) } }
    }

    /**
     * With upsert true, an object already stored under key may be replaced.
     */
    override suspend fun uploadObject(bucket: String, key: String, bytes: ByteArray, contentType: String, upsert: Boolean) {
        client.storage.from(bucket).upload(key, bytes) {
            this.upsert = upsert
            this.contentType = ContentType.parse(contentType)
        }
    }

    override suspend fun downloadObject(bucket: String, key: String): ByteArray =
        client.storage.from(bucket).downloadAuthenticated(key)

    // 404 视为对象已不存在
    override suspend fun deleteObject(bucket: String, key: String): ObjectDelete = try {
        // A single key is deleted. A RestException with any status other than 404 becomes Failed
        // carrying the error; other exception types propagate.
        client.storage.from(bucket).delete(listOf(key))
        ObjectDelete.Deleted
    } catch (error: RestException) {
        if (error.statusCode == 404) ObjectDelete.NotFound else ObjectDelete.Failed(error)
    }

    suspend fun fontDownloadLink(fontId: String, channel: String): FontDownloadLink {
        // Session lookup errors are translated: 400, 401 and 403 mean the login is no longer
        // valid, other REST statuses mean a temporary check failure, and HttpRequestException
        // means a network problem.
        val userId = try {
            AuthRepository().awaitUsableSessionUserId()
        } catch (error: RestException) {
            throw IOException(
                when (error.statusCode) {
                    400, 401, 403 -> "登录已失效，请重新登录"
                    else -> "暂时无法验证登录状态，请稍后再试"
                },
                error,
            )
        } catch (error: HttpRequestException) {
            throw IOException("网络不稳定，请重试", error)
        }
        if (userId == null) throw IOException("请先登录再下载字体")
        // The token is used only if the current session still belongs to the user just confirmed;
        // otherwise the same not-logged-in error is thrown.
        val token = auth.currentSessionOrNull()?.takeIf { it.user?.id == userId }?.accessToken
            ?: throw IOException("请先登录再下载字体")
        val connection = (URI("${SupabaseProvider.baseUrl}/functions/v1/font-download-url").toURL().openConnection() as HttpURLConnection)
        connection.requestMethod = "POST"
        // Redirects are not followed, so any 3xx response falls into the else branch as a failure.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.doOutput = true
        // apikey carries the anon key, while Authorization carries the user's token.
        connection.setRequestProperty("apikey", SupabaseProvider.anonKey)
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "application/json")
        try {
            val body = buildJsonObject {
                put("fontId", fontId)
                put("channel", channel)
            }
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Only 200 continues. 401, 403 (membership required), 429 (rate limited) and every
            // other status each throw an IOException with its own message.
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> Unit
                HttpURLConnection.HTTP_UNAUTHORIZED -> throw IOException("登录已失效，请重新登录")
                HttpURLConnection.HTTP_FORBIDDEN -> throw IOException("需要开通会员才能下载手写字体")
                429 -> throw IOException("字体下载太频繁，请稍后再试")
                else -> throw IOException("暂时无法获取字体下载地址，请稍后再试")
            }
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            // Malformed JSON raises a SerializationException, which is caught below and rethrown
            // as invalid download info.
            val link = Json.decodeFromString(FontDownloadLink.serializer(), text)
            // A URL that does not use https is rejected even when the body parsed.
            if (!link.url.startsWith("https://")) throw IOException("字体下载信息无效")
            return link
        } catch (error: SerializationException) {
            throw IOException("字体下载信息无效", error)
        } finally {
            // disconnect runs on every path, including the IOExceptions thrown above.
            connection.disconnect()
        }
    }

    /**
     * Each CloudEq is destructured into column and value and adds one eq condition; the conditions
     * combine so that all must match.
     */
    private fun PostgrestFilterBuilder.applyEq(where: List<CloudEq>) {
        where.forEach { (column, value) -> eq(column, value) }
    }
}
