package com.cyvador.bubbook.stubs

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.cloud.CloudBackend
import com.cyvador.bubbook.data.cloud.rpcAs
import com.cyvador.bubbook.data.supabase.SupabaseProvider
import com.cyvador.bubbook.data.sync.CloudBabyDto
import com.cyvador.bubbook.data.sync.CreateBabyParams
import java.net.HttpURLConnection
import java.net.URI
import java.time.Instant
import java.util.UUID

/** Starts the stand-in and points the app's backend setting (SupabaseProvider) at it. */
internal fun appOnStandIn(): Context {
    CloudStandIn.start()
    System.setProperty(SupabaseProvider.URL_PROPERTY, CloudStandIn.baseUrl)
    System.setProperty(SupabaseProvider.ANON_KEY_PROPERTY, CloudStandIn.ANON_KEY)
    val context = ApplicationProvider.getApplicationContext<Context>()
    SupabaseProvider.init(context)
    return context
}

/** Uncaught exceptions of the app's threads during a test (see [standInForApp]). */
internal val uncaughtInApp = mutableListOf<Throwable>()

/**
 * For tests that start MyBabysitterApp (from @BeforeClass, before the app is created): points the settings at
 * the stand-in. The test JVM has no default uncaught-exception handler, and CrashStore ends the process when
 * it hands on to none, so one that keeps the exceptions is set first.
 */
internal fun standInForApp() {
    if (Thread.getDefaultUncaughtExceptionHandler() == null) {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaughtInApp += e }
    }
    CloudStandIn.start()
    System.setProperty(SupabaseProvider.URL_PROPERTY, CloudStandIn.baseUrl)
    System.setProperty(SupabaseProvider.ANON_KEY_PROPERTY, CloudStandIn.ANON_KEY)
}

internal fun leaveStandIn() {
    System.clearProperty(SupabaseProvider.URL_PROPERTY)
    System.clearProperty(SupabaseProvider.ANON_KEY_PROPERTY)
    CloudStandIn.stop()
}

/** Signs [email] in through the app's AuthRepository (signing up on first use); returns the user id. */
internal suspend fun signInAs(email: String): String {
    val auth = AuthRepository()
    if (auth.hasSession()) auth.signOut()
    runCatching { auth.signIn(email, "secret1") }.onFailure { auth.signUp(email, "secret1") }
    return auth.awaitUsableSessionUserId()!!
}

/** create_baby as the sync engine's invokeCreateBaby sends it. */
internal suspend fun CloudBackend.createBaby(shareCode: String = "ABCD2345"): CloudBabyDto {
    val now = Instant.now().toString()
    return rpcAs<CreateBabyParams, CloudBabyDto>("create_baby", CreateBabyParams(
        p_id = UUID.randomUUID().toString(), p_nick_name = "Mia", p_birthday = "2025-01-02", p_gender = 2,
        p_avatar_path = "", p_theme_color = "#E07A5F", p_due_date = null, p_premature_correction = false,
        p_is_default = true, p_share_code = shareCode, p_deleted = false, p_created_at = now, p_updated_at = now,
    ))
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

/** POSTs to an edge function as AlipayNowPay.post does; returns status and body. */
internal fun postFunction(name: String, token: String, body: String): Pair<Int, String> {
    val connection = URI("${SupabaseProvider.baseUrl}/functions/v1/$name").toURL().openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("apikey", SupabaseProvider.anonKey)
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
