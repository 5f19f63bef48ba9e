/*
 * Runs an Alipay direct-purchase flow against one edge-function endpoint. Every action goes
 * through post, which sends a JSON body naming the action and hands the status code and body to
 * AlipayNowPayWire for parsing. consult and verify turn the parsed result into local state: a
 * grant sets membership, clears the per-user pending timestamp in alipayCheckoutStore and requests
 * a sync, while a purchase-required answer writes that timestamp. pendingFlow reports whether the
 * timestamp is under 30 minutes old. reconcile uses it, a 20-second throttle and verifyMutex so
 * that at most one verify runs at a time.
 */
package com.cyvador.bubbook.data.payment

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.datastore.MembershipStore
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.supabase.SupabaseProvider
import com.cyvador.bubbook.data.sync.SyncEngine
import io.github.jan.supabase.auth.auth
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Local DataStore for the Alipay checkout state.
private val Context.alipayCheckoutStore: DataStore<Preferences> by preferencesDataStore(name = "alipay_checkout")

/**
 * 支付宝直购链路（Edge Function [FUNCTION]），实现 [DirectCheckout]。
 *
 * - [consult]：询问是否需购买；已生效的发放补落本地，需购买时打待确认标志。
 * - [verify]：确认到账，在 [verifyMutex] 内执行。
 * - [reconcile]：有未过期的待确认标志时回前台补查，与 [verify] 共享 [verifyMutex]。
 */
object AlipayNowPay : DirectCheckout {

    private const val TAG = "AlipayNowPay"
    /**
     * Appended to SupabaseProvider.baseUrl in post.
     */
    private const val FUNCTION = "/functions/v1/alipay-nowpay"

    /** 待确认标志有效期：30 分钟，过期后不再自动补查。 */
    private const val PENDING_TTL_MS = 30L * 60L * 1000L

    /** 回前台 reconcile 节流。 */
    private const val RECONCILE_INTERVAL_MS = 20L * 1000L

    /**
     * One key per user keeps the pending flags of different accounts on one device apart. The
     * stored value is the epoch millis at which consult saw PurchaseRequired.
     */
    internal fun pendingKey(userId: String) = longPreferencesKey("pending_at_$userId")

    /**
     * 拉取展示价；失败时返回 [DirectPrice.Unavailable]。
     */
    override suspend fun loadPrice(): DirectPrice = withContext(Dispatchers.IO) {
        // Cancellation is rethrown so it is not swallowed as Unavailable. Any other failure, such
        // as a network error, degrades to Unavailable.
        try {
            val (status, text) = post(action = "price", userId = null)
            AlipayNowPayWire.parsePrice(status, text)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.w(TAG, "拉取支付宝展示价失败", e)
            DirectPrice.Unavailable
        }
    }

    override suspend fun consult(context: Context, userId: String): DirectConsult =
        withContext(Dispatchers.IO) {
            // Unlike loadPrice there is no catch here, so network errors and session-mismatch
            // exceptions from post reach the caller.
            require(userId.isNotBlank()) { "userId 不能为空" }
            val (status, text) = post(action = "consult", userId = userId)
            val result = AlipayNowPayWire.parseConsult(status, text)
            when (result) {
                is DirectConsult.PurchaseRequired -> {
                    // 需购买：打待确认标志，供回前台补查使用。
                    markPending(context, userId)
                }
                // 已生效的发放直接补落本地。
                DirectConsult.Granted -> applyGranted(context, userId)
                // Handled the same as Granted: the member flag is set, the pending flag is cleared
                // and a sync is requested.
                DirectConsult.AlreadyMember -> applyGranted(context, userId)
                DirectConsult.Revoked -> clearPending(context, userId)
                is DirectConsult.Unavailable -> AppLog.w(TAG, "支付宝暂不可购买: ${result.reasonCode}")
            }
            result
        }

    /**
     * 确认到账，在 [verifyMutex] 内执行。
     */
    override suspend fun verify(context: Context, userId: String): DirectVerify {
        // The return inside withLock still releases the lock. Concurrent verify calls wait their
        // turn, whereas reconcile gives up when the lock is busy.
        verifyMutex.withLock { return verifyLocked(context, userId) }
    }

    /** 到账查单体，调用方须已持有 [verifyMutex]。 */
    private suspend fun verifyLocked(context: Context, userId: String): DirectVerify =
        withContext(Dispatchers.IO) {
            require(userId.isNotBlank()) { "userId 不能为空" }
            val (status, text) = post(action = "verify", userId = userId)
            val result = AlipayNowPayWire.parseVerify(status, text)
            when (result) {
                DirectVerify.Granted -> applyGranted(context, userId)
                // 撤销 → 清待确认标志。
                DirectVerify.Revoked -> clearPending(context, userId)
                // The pending flag is left as it is, so reconcile keeps retrying until the
                // 30-minute window ends.
                DirectVerify.Pending -> Unit
            }
            result
        }

    /** 待确认标志存在且未过期时为 true。 */
    override fun pendingFlow(context: Context, userId: String): Flow<Boolean> {
        require(userId.isNotBlank()) { "userId 不能为空" }
        // Freshness is computed against the clock only when the store emits. A flag that ages past
        // the TTL still reads true until the next emission or a new collection.
        return context.alipayCheckoutStore.data.map { prefs -> isFresh(prefs[pendingKey(userId)]) }
    }

    /**
     * 回前台补查：有未过期的待确认标志时查一次到账，按 [RECONCILE_INTERVAL_MS] 节流。
     * 共享 [verifyMutex]：已有验证在进行时直接跳过。
     */
    suspend fun reconcile(context: Context, userId: String) {
        if (userId.isBlank()) return
        val pending = pendingFlow(context, userId).first()
        if (!pending) return
        val now = System.currentTimeMillis()
        // lastReconcileAt is one value shared by all users of this object. Example: after a run at
        // t=0, a call at t=15s returns early and a call at t=25s proceeds.
        if (now - lastReconcileAt < RECONCILE_INTERVAL_MS) return
        // tryLock fails while verify or another reconcile holds the mutex, so this call returns
        // without queuing.
        if (!verifyMutex.tryLock()) return // 已有验证在进行则跳过，不排队
        try {
            // The throttle timestamp is set only once the lock is held, so skipped attempts do not
            // move the window. Failed verifies still count toward it.
            lastReconcileAt = now
            verifyLocked(context, userId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.w(TAG, "回前台补查支付宝到账失败，下次再试", e)
        } finally {
            verifyMutex.unlock()
        }
    }

    /**
     * Example: with at=1_000_000 and now=2_700_000 the age is 1_700_000 ms, which is under
     * 1_800_000, so the result is true. At now=2_800_001 it is false, and null is always false.
     */
    internal fun isFresh(at: Long?): Boolean =
        at != null && System.currentTimeMillis() - at < PENDING_TTL_MS

    @Volatile private var lastReconcileAt: Long = 0L

    internal suspend fun markPending(context: Context, userId: String) {
        context.alipayCheckoutStore.edit { it[pendingKey(userId)] = System.currentTimeMillis() }
    }

    override suspend fun clearPending(context: Context, userId: String) {
        context.alipayCheckoutStore.edit { it.remove(pendingKey(userId)) }
    }

    /**
     * 落地会员状态、清待确认标志，再触发同步。
     */
    internal suspend fun applyGranted(context: Context, userId: String) {
        // The sync request is issued only after the member flag and the pending flag have both
        // been written locally.
        MembershipStore.setMember(context, userId, true)
        clearPending(context, userId)
        SyncEngine.get(context).requestSync()
    }

    /**
     * 调 Edge Function。userId 非 null（consult/verify）→ 用当前会话令牌鉴权，并校验会话账号与 userId 一致；
     * null（price）→ 有会话用会话令牌，否则用 anon key。非 2xx 不抛出，状态码与 body 一并返回。
     */
    internal suspend fun post(action: String, userId: String?): Pair<Int, String> {
        // The price action can run without login, falling back to the anon key when there is no
        // session.
        val token: String = if (userId == null) {
            SupabaseProvider.client.auth.currentSessionOrNull()?.accessToken ?: SupabaseProvider.anonKey
        } else {
            // 等会话可用后再校验账号，防止账号切换串号。
            val sessionUserId = AuthRepository().awaitUsableSessionUserId()
            // A mismatch throws before any request is sent, so a consult or verify never runs
            // under another account's token.
            if (sessionUserId != userId) {
                throw IllegalStateException("登录态与开通账号不一致")
            }
            SupabaseProvider.client.auth.currentSessionOrNull()?.accessToken
                ?: throw IllegalStateException("没有可用会话")
        }
        val url = URL("${SupabaseProvider.baseUrl}$FUNCTION")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("apikey", SupabaseProvider.anonKey)
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("x-region", "ap-northeast-1")
        }
        try {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { w ->
                w.write(JSONObject().put("action", action).toString())
            }
            val responseCode = connection.responseCode
            // 非 2xx 读错误流，连同状态码交给 wire 判定。
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return responseCode to text
        } finally {
            // Runs even when writing the body or reading the response throws, so the connection is
            // always closed.
            connection.disconnect()
        }
    }

    /**
     * 到账确认互斥：verify 与 reconcile 共用。
     */
    private val verifyMutex = Mutex()
}
