/*
 * Handles the membership screen's actions: redeeming a code, starting an Alipay direct purchase,
 * or falling back to an Activity-based purchase flow. All screen state lives in Compose
 * MutableState holders owned by the caller. Each action first clears errorMessage and freeMonths
 * so only the newest outcome shows, then writes success text into freeMonths or failure text into
 * errorMessage. Redemption runs in two steps: evaluateRedeemStart yields a Confirm carrying a
 * PendingRedeem, the caller stores it in pendingRedeem, and confirmRedeem consumes it. The Alipay
 * path runs from onAlipayClick to startAlipay, which fills alipayConfirm, and then to
 * confirmAlipayPurchase, which launches its network work in the caller's coroutine scope.
 */
package com.cyvador.bubbook.ui.settings

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.membership.RedeemCode
import com.cyvador.bubbook.data.membership.RedeemStatus
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.payment.DirectCheckout
import com.cyvador.bubbook.data.payment.DirectConsult
import com.cyvador.bubbook.data.sync.SyncEngine
import com.cyvador.bubbook.ui.navigation.Routes
import kotlinx.coroutines.launch

private fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The copied text also serves as the clip's label.
    clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
}

/** 以 ACTION_VIEW 打开链接；没有可处理的应用时返回 false。 */
private fun tryOpenView(context: Context, url: String): Boolean =
    try {
        // FLAG_ACTIVITY_NEW_TASK lets this start succeed from a non-Activity context such as the
        // application context.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        true
    } catch (e: ActivityNotFoundException) {
        // Only a missing handler is caught; any other exception from startActivity propagates to
        // the caller.
        false
    }

/** 兑换待确认的兑换码，结果以提示或错误显示。 */
private fun confirmRedeem(
    scope: kotlinx.coroutines.CoroutineScope,
    pendingRedeem: MutableState<PendingRedeem?>,
    redeeming: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    freeMonths: MutableState<String?>,
    context: Context,
    redeemCode: MutableState<String>,
) {
    // Returns silently when there is no pending code or a redemption is already running, so a
    // repeated confirm tap sends no second request.
    val pending = pendingRedeem.value ?: return
    if (redeeming.value) return
    // Clearing the pending value before launching dismisses the confirmation and stops the same
    // code from being confirmed again while the request is in flight.
    pendingRedeem.value = null
    redeeming.value = true
    errorMessage.value = null
    freeMonths.value = null
    scope.launch {
        try {
            val userId = currentUserIdForMembership(context)
            val status = SyncEngine.get(context).redeemCode(userId, pending.normalizedCode)
            // Only a granted code clears the input field; every other outcome keeps it so the user
            // can correct it and retry.
            if (status == RedeemStatus.Granted) redeemCode.value = ""
            val message = context.getString(redeemMessageRes(status))
            // AlreadyMember is shown through freeMonths like a success, while Invalid, Used, Void,
            // Expired and RateLimited go to errorMessage.
            if (status == RedeemStatus.Granted || status == RedeemStatus.AlreadyMember) {
                freeMonths.value = message
            } else {
                errorMessage.value = message
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown so that leaving the screen is not reported as a failure by
            // the generic catch below.
            throw e
        } catch (e: Exception) {
            errorMessage.value = parentError(context, "Membership", "会员操作失败", e, R.string.common_unknown_error)
        } finally {
            // Runs on success, failure and cancellation, so the busy flag never stays stuck on.
            redeeming.value = false
        }
    }
}

/** 支付宝开通入口：需登录时跳去登录，出错时显示错误，否则弹出确认。 */
private fun startAlipay(
    signedIn: Boolean,
    alipayConfigured: Boolean,
    controller: NavHostController,
    context: Context,
    freeMonths: MutableState<String?>,
    errorMessage: MutableState<String?>,
    alipayConfirm: MutableState<AlipayStart.Confirm?>,
) {
    // A fresh AuthRepository is created on each click to read the current email.
    when (val start = evaluateAlipayStart(signedIn, AuthRepository().currentEmailOrNull(), alipayConfigured)) {
        AlipayStart.RequireLogin -> controller.navigate(Routes.auth(true))
        is AlipayStart.Confirm -> {
            errorMessage.value = null
            freeMonths.value = null
            alipayConfirm.value = start
        }
        is AlipayStart.Error -> {
            freeMonths.value = null
            // The error case clears any earlier success text so only the error stays visible.
            errorMessage.value = context.getString(start.messageRes)
        }
    }
}

/** 向服务器咨询支付宝开通状态：需购买时打开收银台链接，打不开则以二维码兜底。 */
private fun confirmAlipayPurchase(
    checkout: DirectCheckout?,
    scope: kotlinx.coroutines.CoroutineScope,
    alipayConfirm: MutableState<AlipayStart.Confirm?>,
    payStage: MutableState<DirectPayStage>,
    errorMessage: MutableState<String?>,
    freeMonths: MutableState<String?>,
    context: Context,
    leftAppForPayment: MutableState<Boolean>,
    alipayQr: MutableState<AlipayQr>,
) {
    // Without a configured checkout nothing happens and the confirmation state is left as it is.
    val checkout = checkout ?: return
    alipayConfirm.value = null
    payStage.value = DirectPayStage.Opening
    errorMessage.value = null
    freeMonths.value = null
    scope.launch {
        try {
            val userId = currentUserIdForMembership(context)
            when (val result = checkout.consult(context, userId)) {
                DirectConsult.AlreadyMember ->
                    freeMonths.value = context.getString(R.string.membership_alipay_already)
                DirectConsult.Granted ->
                    freeMonths.value = context.getString(R.string.membership_alipay_granted)
                is DirectConsult.PurchaseRequired -> {
                    // 优先直接打开收银台链接，打不开再以二维码兜底。
                    val directPurchaseUrl = result.purchaseUrl
                    // The && short-circuits, so tryOpenView runs only for a non-null URL. A null
                    // URL or no app to open it both lead to the QR fallback, which then receives
                    // the possibly null URL together with the QR code.
                    if (directPurchaseUrl != null && tryOpenView(context, directPurchaseUrl)) {
                        // Records that the user was sent to an external app to pay.
                        leftAppForPayment.value = true
                    } else {
                        alipayQr.value = AlipayQr.of(directPurchaseUrl, result.qrCode)
                    }
                }
                is DirectConsult.Unavailable ->
                    errorMessage.value = context.getString(R.string.membership_alipay_unavailable)
                DirectConsult.Revoked ->
                    errorMessage.value = context.getString(R.string.membership_alipay_revoked)
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.e("Membership", "支付宝开通失败", e)
            errorMessage.value = context.getString(R.string.membership_alipay_failed)
        } finally {
            // Resets only if the stage is still Opening, so a stage set meanwhile is kept.
            if (payStage.value == DirectPayStage.Opening) payStage.value = DirectPayStage.Idle
        }
    }
}

/** 「开通会员」点击：有支付宝直付时走支付宝流程，否则在 Activity 中发起购买。 */
private fun onAlipayClick(
    checkout: DirectCheckout?,
    context: Context,
    signedIn: Boolean,
    alipayConfigured: Boolean,
    controller: NavHostController,
    freeMonths: MutableState<String?>,
    errorMessage: MutableState<String?>,
    alipayConfirm: MutableState<AlipayStart.Confirm?>,
    scope: kotlinx.coroutines.CoroutineScope,
) = if (checkout != null) {
    startAlipay(signedIn, alipayConfigured, controller, context, freeMonths, errorMessage, alipayConfirm)
} else {
    // A non-Activity context throws IllegalStateException here rather than starting a purchase.
    val activity = context as? Activity ?: error("开通会员需要 Activity")
    runGuarded(scope, errorMessage, freeMonths, context, membershipPurchaseFlow(activity))
}

/**
 * The when is used as an expression with no else, so adding a RedeemStatus value will not build
 * until it is given a message.
 */
private fun redeemMessageRes(status: RedeemStatus): Int =
    when (status) {
        RedeemStatus.Granted -> R.string.membership_redeem_granted
        RedeemStatus.AlreadyMember -> R.string.membership_redeem_already
        RedeemStatus.Invalid -> R.string.membership_redeem_invalid
        RedeemStatus.Used -> R.string.membership_redeem_used
        RedeemStatus.Void -> R.string.membership_redeem_void
        RedeemStatus.Expired -> R.string.membership_redeem_expired
        RedeemStatus.RateLimited -> R.string.membership_redeem_rate_limited
    }

/** 兑换码入口：未登录需注册，码格式不对或没有邮箱时报错，否则进入确认。 */
fun evaluateRedeemStart(signedIn: Boolean, rawCode: String, currentEmail: String?): RedeemStart {
    // Sign-in is checked before the code, so a signed-out user is sent to registration even with a
    // malformed code.
    if (!signedIn) return RedeemStart.RequireRegister
    val code = RedeemCode.normalize(RedeemCode.extractInput(rawCode))
        ?: return RedeemStart.Error(R.string.membership_redeem_format)
    // Whitespace is trimmed first, so "  " becomes "" and yields the no-email error just as null
    // does.
    val email = currentEmail?.trim()?.takeIf { it.isNotEmpty() }
        ?: return RedeemStart.Error(R.string.common_no_email)
    // Bundles the normalized code with the trimmed email for the confirmation step.
    return RedeemStart.Confirm(PendingRedeem(code, email))
}
