/*
 * Drives the membership screen's direct-payment check, pending-order dismissal, generic actions
 * and code redeem by writing into Compose MutableState holders that the caller owns. An order
 * check runs as one coroutine Job kept in checkJob and moves payStage from Checking to Idle or
 * StillPending. Dismissal resets local state at once and clears the server side in the background.
 * run wraps any suspend action with the user id and turns failures into error text, while redeem
 * only stages a confirmation in pendingRedeem.
 */
package com.cyvador.bubbook.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.payment.DirectCheckout
import com.cyvador.bubbook.data.payment.DirectVerify
import com.cyvador.bubbook.ui.navigation.Routes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Polls the direct checkout for the pending order unless a check is already running.
private fun startCheck(
    orderCheckout: DirectCheckout?,
    usesRevenueCat: Boolean,
    pendingOrderId: String?,
    scope: CoroutineScope,
    checkJob: MutableState<Job?>,
    payStage: MutableState<DirectPayStage>,
    error: MutableState<String?>,
    context: Context,
    alipayQr: MutableState<AlipayQr?>,
    notice: MutableState<String?>
) {
    // Each guard returns before any state is written, so a missing checkout, RevenueCat billing,
    // an active check or a missing order id leaves payStage and error unchanged.
    val checkout = orderCheckout ?: return
    if (usesRevenueCat) return
    if (checkJob.value?.isActive == true) return
    val orderId = pendingOrderId ?: return
    payStage.value = DirectPayStage.Checking
    error.value = null
    // Storing the Job here is what lets the isActive guard above reject a second tap while this
    // check runs.
    checkJob.value = scope.launch {
        when (MembershipCheckout.pollVerify { checkout.verify(context, orderId) }) {
            DirectVerify.Granted -> {
                payStage.value = DirectPayStage.Idle
                alipayQr.value = null
                notice.value = context.getString(R.string.membership_alipay_granted)
            }
            DirectVerify.Revoked -> {
                payStage.value = DirectPayStage.Idle
                error.value = context.getString(R.string.membership_alipay_revoked)
            }
            // Unlike Granted, Pending leaves alipayQr and notice as they were.
            DirectVerify.Pending -> payStage.value = DirectPayStage.StillPending
        }
    }
}

/**
 * Hides the pending-order view and returns payStage to Idle, and does nothing at all when either
 * the checkout or the order id is null.
 */
private fun dismissPending(
    orderCheckout: DirectCheckout?,
    pendingOrderId: String?,
    scope: CoroutineScope,
    pendingVisible: MutableState<Boolean>,
    payStage: MutableState<DirectPayStage>,
    context: Context
) {
    val checkout = orderCheckout ?: return
    val orderId = pendingOrderId ?: return
    pendingVisible.value = false
    payStage.value = DirectPayStage.Idle
    // Best-effort; local teardown already happened above.
    scope.launch { runCatching { checkout.clearPending(context, orderId) } }
}

// Runs the action with the current user id and reports failures as the error message.
private fun run(
    scope: CoroutineScope,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    context: Context,
    block: suspend (String) -> Unit
) {
    error.value = null
    notice.value = null
    scope.launch {
        try {
            // The user id lookup sits inside the try, so a failure there is reported through error
            // like a failure in block.
            block(currentUserIdForMembership(context))
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope ends the job quietly instead of showing an
            // error message.
            throw e
        } catch (e: Exception) {
            error.value = parentError(
                context,
                "Membership",
                "会员操作失败",
                e,
                R.string.common_unknown_error
            )
        }
    }
}

private fun redeem(
    isSignedIn: Boolean,
    navController: NavHostController,
    context: Context,
    redeeming: MutableState<Boolean>,
    redeemCode: MutableState<String>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    pendingRedeem: MutableState<PendingRedeem?>
) {
    // Ignores taps while a redeem is already in flight.
    if (redeeming.value) return
    when (
        val start = evaluateRedeemStart(
            isSignedIn,
            redeemCode.value,
            AuthRepository().currentEmailOrNull()
        )
    ) {
        // No account yet: send the user to the auth screen first.
        RedeemStart.RequireRegister -> navController.navigate(Routes.auth(true))
        // Hand the confirmed redeem to the pending state, which owns cancel/confirm from here.
        is RedeemStart.Confirm -> {
            notice.value = null
            error.value = null
            pendingRedeem.value = start.pending
        }
        is RedeemStart.Error -> {
            notice.value = null
            // messageRes is a string resource id that is resolved here with the screen's Context.
            error.value = context.getString(start.messageRes)
        }
    }
}
