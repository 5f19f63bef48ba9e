/*
 * Builds the membership screen, which covers the direct purchase, code redemption and contact
 * options, and hands all of its state and callbacks to MembershipBody. Membership and sign-in
 * state are read first, and the screen keeps its own state for the price, the payment stage, the
 * redeem code and the open dialogs. Effects load the price, bring back a still-pending stage on
 * entry, and run a payment check when the app resumes after leaving to pay or when
 * MembershipReturnLaunch.pending emits true. Both of those triggers clear leftForPay before
 * calling checkNow.
 */
package com.cyvador.bubbook.ui.settings

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.payment.DirectPrice
import com.cyvador.bubbook.ui.auth.rememberSignedIn
import com.cyvador.bubbook.ui.navigation.Routes
import com.cyvador.bubbook.ui.theme.uiLanguage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

@Composable
fun MembershipScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isMember = rememberIsMember()
    val signedIn = rememberSignedIn()
    // Members always get false here, so onSubscribe never starts an Alipay confirmation for a
    // member, even when a direct checkout exists.
    val canUpload = rememberCanUpload() && !isMember
    // The direct checkout, or null when none is available.
    val direct = MembershipCheckout.direct

    // The helpers in MembershipScreen.kt write into these holders; the delegates read them here.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    // Only the typed code and leftForPay use rememberSaveable, so they outlive recreation while
    // the dialogs and the price reset.
    val codeState = rememberSaveable { mutableStateOf("") }
    var code by codeState
    val redeemingState = remember { mutableStateOf(false) }
    val pendingRedeemState = remember { mutableStateOf<PendingRedeem?>(null) }
    var pendingRedeem by pendingRedeemState
    var price by remember { mutableStateOf<DirectPrice>(DirectPrice.Loading) }
    // Bumped to reload the price.
    var priceRetry by remember { mutableIntStateOf(0) }
    val stageState = remember { mutableStateOf(DirectPayStage.Idle) }
    var stage by stageState
    // Whether the user left the app to pay; survives process death.
    val leftForPayState = rememberSaveable { mutableStateOf(false) }
    var leftForPay by leftForPayState
    val confirmAlipayState = remember { mutableStateOf<AlipayStart.Confirm?>(null) }
    var confirmAlipay by confirmAlipayState
    val qrState = remember { mutableStateOf<AlipayQr?>(null) }
    var qr by qrState
    val pollJob = remember { mutableStateOf<Job?>(null) }
    // This is recomputed only when signedIn changes, and it is null while signed out.
    val sessionUserId = remember(signedIn) { if (signedIn) AuthRepository().currentUserIdOrNull() else null }
    // The flow is rebuilt per user and checkout, so one user's pending flag never shows for
    // another; flowOf(false) keeps pending false when either key is missing.
    val pendingFlow = remember(sessionUserId, direct) {
        if (direct != null && sessionUserId != null) direct.pendingFlow(context, sessionUserId) else flowOf(false)
    }
    val pending by pendingFlow.collectAsStateWithLifecycle(initialValue = false)

    // Drop stale prompts once the user signs out or becomes a member.
    LaunchedEffect(signedIn, isMember) {
        if (!signedIn || isMember) {
            pendingRedeem = null
            confirmAlipay = null
            qr = null
        }
        // Only becoming a member resets stage to Idle; signing out alone leaves it unchanged.
        if (isMember) {
            stage = DirectPayStage.Idle
        }
    }

    LaunchedEffect(direct, isMember, priceRetry) {
        if (direct == null || isMember) return@LaunchedEffect
        // Setting Loading first means a retry (priceRetry going from 0 to 1 restarts this effect)
        // shows loading rather than the previous result until loadPrice returns.
        price = DirectPrice.Loading
        price = direct.loadPrice()
    }

    // The resume and return effects are keyed on Unit and never restart, so they call checkNow to
    // reach the current startCheck rather than the one captured at first composition.
    // The cn checkout verifies per user, so the signed-in user id stands for the pending order.
    val checkPayment = {
        startCheck(direct, false, sessionUserId, scope, pollJob, stageState, errorState, context, qrState, noticeState)
    }
    val checkNow by rememberUpdatedState(checkPayment)

    // Restore the "still pending" stage for a purchase left unconfirmed earlier.
    LaunchedEffect(direct, sessionUserId) {
        if (direct == null || sessionUserId == null || isMember) return@LaunchedEffect
        // An existing stage is left alone, and first() reads the pending flag once instead of
        // collecting it.
        if (stage != DirectPayStage.Idle) return@LaunchedEffect
        if (direct.pendingFlow(context, sessionUserId).first()) {
            stage = DirectPayStage.StillPending
        }
    }

    // These let the Unit-keyed resume effect read the latest pending and leftForPay values.
    val latestPending by rememberUpdatedState(pending)
    val latestLeftForPay by rememberUpdatedState(leftForPay)

    // Back from paying elsewhere with a purchase still pending: check once.
    LifecycleResumeEffect(Unit) {
        if (latestLeftForPay && latestPending) {
            // Clearing the flag before the check means later resumes don't check again until
            // leftForPay is set once more.
            leftForPay = false
            checkNow()
        }
        // There is nothing to undo on pause or dispose.
        onPauseOrDispose { }
    }

    LaunchedEffect(Unit) {
        // Only true emissions pass the filter, and each one clears leftForPay so the resume effect
        // does not check a second time.
        MembershipReturnLaunch.pending.filter { it }.collect {
            if (MembershipReturnLaunch.consume()) {
                leftForPay = false
                checkNow()
            }
        }
    }

    MembershipBody(
        membershipActive = isMember,
        purchaseError = error,
        onBack = { navController.popBackStack() },
        // canUpload is true only for a non-member holding a shared perk: the confirmation then adds
        // the shared-perk note.
        onPay = {
            onAlipayClick(direct, context, signedIn, canUpload, navController, noticeState, errorState, confirmAlipayState, scope)
        },
        onRevoke = { run(scope, errorState, noticeState, context) { MembershipCheckout.setDevMembership(context, it, false) } },
        isLoggedIn = signedIn,
        onLoginClick = { navController.navigate(Routes.auth()) },
        directPrice = price,
        // AlipayBuySection takes its callbacks in this order: retry the price, check the payment,
        // dismiss the pending order.
        onDirectBuy = { priceRetry += 1 },
        alipayPayStage = stage,
        onStartAlipay = checkPayment,
        onCheckAuthorization = {
            dismissPending(direct, sessionUserId, scope, leftForPayState, stageState, context)
        },
        // The offer row opens the author's page (OfferAndRedeemCard's first callback).
        onRedeem = {
            val targets = listOf(
                context.getString(R.string.author_xhs_deeplink),
                context.getString(R.string.author_xhs_web),
            )
            error = null
            if (openFirstAvailable(targets) { tryOpenView(context, it) } == null) {
                // A null result means no target could be opened, so the id is copied and shown in
                // the notice instead.
                val xhsId = context.getString(R.string.author_xhs_id)
                copyToClipboard(context, xhsId)
                notice = context.getString(R.string.membership_xhs_copied, xhsId)
            } else {
                // A successful open clears any notice left from earlier.
                notice = null
            }
        },
        redeemCode = code,
        onRedeemCodeChange = {
            code = it
            error = null
        },
        redeemSubmitting = redeemingState.value,
        noticeText = notice,
        onRedeemSubmit = {
            redeem(signedIn, navController, context, redeemingState, codeState, noticeState, errorState, pendingRedeemState)
        },
        redeemConfirmTarget = pendingRedeem?.email,
        onRedeemConfirmed = {
            confirmRedeem(scope, pendingRedeemState, redeemingState, errorState, noticeState, context, codeState)
        },
        onRedeemDismiss = { pendingRedeem = null },
        alipayConfirmPrompt = confirmAlipay,
        onAlipayConfirmed = {
            confirmAlipayPurchase(direct, scope, confirmAlipayState, stageState, errorState, noticeState, context, leftForPayState, qrState)
        },
        onAlipayDismiss = { confirmAlipay = null },
        alipayQr = qr,
        onAlipayOpenApp = { target ->
            if (!tryOpenView(context, target.browserLink ?: target.payload)) {
                copyToClipboard(context, target.copyText)
                notice = context.getString(R.string.membership_alipay_qr_no_browser)
            }
        },
        onAlipayCopy = { target ->
            copyToClipboard(context, target.copyText)
            notice = context.getString(R.string.membership_alipay_qr_copied)
        },
        onAlipayQrConfirmed = {
            qr = null
            checkPayment()
        },
        onAlipayQrDismiss = { qr = null },
        onContactEmail = {
            val address = context.getString(R.string.author_contact_email)
            error = null
            try {
                // ACTION_SENDTO with a mailto URI resolves only to email apps, and NEW_TASK lets
                // the launch work from a non-Activity context.
                context.startActivity(
                    Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                notice = null
            } catch (_: ActivityNotFoundException) {
                // With no mail app installed, the address is copied so the user can still reach
                // it.
                copyToClipboard(context, address)
                notice = context.getString(R.string.membership_contact_no_mail)
            }
        },
        onContactCopyEmail = {
            val wechat = context.getString(R.string.author_contact_wechat)
            copyToClipboard(context, wechat)
            error = null
            notice = context.getString(R.string.membership_contact_copied)
        },
    )
}
