/*
 * Coordinates buying membership through Alipay direct checkout. startPurchase checks the user id
 * and hands off to the channel payment layer. setDevMembership writes membership straight through
 * the sync engine, but only while the dev stub flag is on. pollVerify asks for payment
 * confirmation on a backoff schedule until it gets a non-pending answer; its delays, sleep and
 * verify parameters let the loop run without real waiting.
 */
package com.cyvador.bubbook.ui.settings

import android.app.Activity
import android.content.Context

import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.payment.ChannelFeatures
import com.cyvador.bubbook.data.payment.ChannelPayment
import com.cyvador.bubbook.data.payment.DirectCheckout
import com.cyvador.bubbook.data.payment.DirectVerify
import com.cyvador.bubbook.data.payment.PaymentResult
import com.cyvador.bubbook.data.sync.SyncEngine

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * 会员购买编排（支付宝直购）。
 */
object MembershipCheckout {

    /** 是否显示开发期会员开关。 */
    val showsDevStub: Boolean get() = ChannelFeatures.devMembershipStub

    /** 支付宝直购入口。 */
    val direct: DirectCheckout get() = ChannelPayment.directCheckout

    /**
     * 发起支付宝直购。
     * @param activity 用于唤起支付宝 App 的 Activity 上下文
     * @param userId 购买归属用户，须非空
     */
    suspend fun startPurchase(activity: Activity, userId: String): PaymentResult {
        // A blank or whitespace-only id throws IllegalArgumentException before any payment call is
        // made.
        require(userId.isNotBlank()) { "userId 不能为空" }
        return ChannelPayment.purchaseMembership(activity, userId)
    }

    /**
     * 开发期测试工具：直接设置用户会员状态。
     * 仅在开发期会员开关打开时可用。
     */
    suspend fun setDevMembership(context: Context, userId: String, member: Boolean) {
        require(userId.isNotBlank()) { "userId 不能为空" }
        // When the flag is off, check throws IllegalStateException, so membership cannot be
        // toggled from here.
        check(ChannelFeatures.devMembershipStub) { "正式收款不能在客户端切换会员" }
        SyncEngine.get(context).devSetMembership(userId, member)
    }

    /** 轮询退避（ms）：立即→1.5s→2.5s。 */
    internal val VERIFY_DELAYS_MS = listOf(0L, 1500L, 2500L)

    /**
     * 轮询确认到账。[sleep]/[verify] 可注入；取消透传不吞。
     * 非 Pending 结果立即返回；Pending 或 verify 异常则退避后再查；耗尽 → Pending。
     */
    internal suspend fun pollVerify(
        delays: List<Long> = VERIFY_DELAYS_MS,
        sleep: suspend (Long) -> Unit = { delay(it) },
        verify: suspend () -> DirectVerify,
    ): DirectVerify {
        for (d in delays) {
            // A zero delay skips sleeping, so with the default list the first check runs at once
            // and the last one starts about 4s later (1.5s plus 2.5s).
            if (d > 0) sleep(d)
            val result = try {
                verify()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w("Membership", "查支付宝到账失败，稍后再查", e)
                DirectVerify.Pending
            }
            // Example: Pending, Pending, then a settled result returns that result on the third
            // try, while three Pendings fall through to Pending; an empty delay list returns
            // Pending without calling verify.
            if (result != DirectVerify.Pending) return result
        }
        return DirectVerify.Pending
    }

}
