package com.cyvador.bubbook.stubs

import com.cyvador.bubbook.data.sync.CloudBabyDto
import com.cyvador.bubbook.data.sync.CreateBabyParams
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import io.github.jan.supabase.storage.Storage
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID

/** A client set up as the app's SupabaseProvider sets it up (session kept in memory), pointed at the stand-in. */
internal fun standInClient(): SupabaseClient = createSupabaseClient(CloudStandIn.baseUrl, CloudStandIn.ANON_KEY) {
    install(Auth) { sessionManager = MemorySessionManager(); codeVerifierCache = MemoryCodeVerifierCache(); autoLoadFromStorage = false; alwaysAutoRefresh = false }
    install(Postgrest)
    install(Storage)
}

internal suspend fun signedUp(email: String, password: String = "secret1"): SupabaseClient = standInClient().also {
    it.auth.signUpWith(Email) { this.email = email; this.password = password }
}

internal val SupabaseClient.userId: String get() = auth.currentSessionOrNull()!!.user!!.id

/** create_baby as the sync engine's invokeCreateBaby sends it. */
internal suspend fun SupabaseClient.createBaby(shareCode: String = "ABCD2345"): CloudBabyDto {
    val now = java.time.Instant.now().toString()
    val params = CreateBabyParams(
        p_id = UUID.randomUUID().toString(), p_nick_name = "Mia", p_birthday = "2025-01-02", p_gender = 2,
        p_avatar_path = "", p_theme_color = "coral", p_due_date = null, p_premature_correction = false,
        p_is_default = true, p_share_code = shareCode, p_deleted = false, p_created_at = now, p_updated_at = now,
    )
    return postgrest.rpc("create_baby", params).decodeAs()
}

/** The exception text of [block]'s failure (the app maps errors by their text). */
internal suspend fun failure(block: suspend () -> Unit): String {
    try {
        block()
    } catch (e: Exception) {
        return e.message.orEmpty()
    }
    throw AssertionError("expected a failure")
}

/** POSTs to an edge function the way the app's HttpURLConnection callers do; returns status and body. */
internal fun postFunction(name: String, token: String, body: String): Pair<Int, String> {
    val connection = URI("${CloudStandIn.baseUrl}/functions/v1/$name").toURL().openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("apikey", CloudStandIn.ANON_KEY)
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        return code to stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    } finally {
        connection.disconnect()
    }
}
