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
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.membership.RedeemCode
import com.cyvador.bubbook.data.membership.RedeemStatus
import com.cyvador.bubbook.data.payment.DirectConsult
import com.cyvador.bubbook.data.payment.PaymentResult
import com.cyvador.bubbook.data.sync.SyncEngine
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.data.payment.ChannelFeatures
import com.cyvador.bubbook.data.payment.DirectPrice
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.SketchSheet
import com.cyvador.bubbook.ui.components.sketch.Stamp
import com.cyvador.bubbook.ui.components.sketch.StampTone
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.components.sketch.WobbleShape
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.data.payment.ChannelPayment
import com.cyvador.bubbook.ui.components.sketch.PaperFootBar
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.theme.LucideIcons
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.dashedPaperRule
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import com.cyvador.bubbook.ui.components.sketch.FieldValue
import com.cyvador.bubbook.ui.components.sketch.paperRule
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import com.cyvador.bubbook.ui.babies.QrCodeSupport
import androidx.compose.foundation.clickable
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDecoration

// Polls the direct checkout for the pending order unless a check is already running.
internal fun startCheck(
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
internal fun dismissPending(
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
internal fun run(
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
            error.value = context.parentError(
                "Membership",
                "会员操作失败",
                e,
                R.string.common_unknown_error
            )
        }
    }
}

internal fun redeem(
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
internal fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The copied text also serves as the clip's label.
    clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
}

/** 以 ACTION_VIEW 打开链接；没有可处理的应用时返回 false。 */
internal fun tryOpenView(context: Context, url: String): Boolean =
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
internal fun confirmRedeem(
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
            errorMessage.value = context.parentError("Membership", "会员操作失败", e, R.string.common_unknown_error)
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
internal fun confirmAlipayPurchase(
    checkout: DirectCheckout?,
    scope: kotlinx.coroutines.CoroutineScope,
    alipayConfirm: MutableState<AlipayStart.Confirm?>,
    payStage: MutableState<DirectPayStage>,
    errorMessage: MutableState<String?>,
    freeMonths: MutableState<String?>,
    context: Context,
    leftAppForPayment: MutableState<Boolean>,
    alipayQr: MutableState<AlipayQr?>,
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
internal fun onAlipayClick(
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
    run(scope, errorMessage, freeMonths, context, membershipPurchaseFlow(activity))
}

/** The Activity purchase as a step for [run]: a failed purchase is raised so run shows its message. */
private fun membershipPurchaseFlow(activity: Activity): suspend (String) -> Unit = { userId ->
    val result = MembershipCheckout.startPurchase(activity, userId)
    if (result is PaymentResult.Failed) error(result.message)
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

/*
 * Renders the membership screen as a stateless composable. Every piece of state arrives as a
 * parameter and every user action goes back out through a callback, so the caller owns membership,
 * redeem and Alipay state. A full-screen Box holds a column with a title bar, a scrollable body
 * and a footer fixed at the bottom. Overlays are emitted after that column so they sit above it.
 * Which sections appear depends on membershipActive and the channel flags, and each dialog or
 * sheet shows only while its nullable parameter is non-null, so the caller closes it by clearing
 * that value.
 */
/**
 * The defaults for redeemEnabled, directPayEnabled and devStubAvailable read ChannelFeatures and
 * MembershipCheckout when a call omits them, so previews and tests can override the channel
 * without touching those objects. Every callback defaults to a no-op, so an unwired action
 * silently does nothing.
 */
@Composable
fun MembershipBody(
    membershipActive: Boolean,
    purchaseError: String?,
    onBack: () -> Unit,
    onPay: () -> Unit,
    onRevoke: () -> Unit,
    isLoggedIn: Boolean = true,
    onLoginClick: () -> Unit = {},
    redeemEnabled: Boolean = ChannelFeatures.redeemEnabled,
    directPayEnabled: Boolean = MembershipCheckout.direct != null,
    devStubAvailable: Boolean = MembershipCheckout.showsDevStub,
    onDevGrant: () -> Unit = {},
    directPrice: DirectPrice = DirectPrice.Loading,
    onDirectBuy: () -> Unit = {},
    alipayPayStage: DirectPayStage = DirectPayStage.Idle,
    onStartAlipay: () -> Unit = {},
    onRedeem: () -> Unit = {},
    redeemCode: String = "",
    onRedeemCodeChange: (String) -> Unit = {},
    redeemSubmitting: Boolean = false,
    redeemDone: Boolean = false,
    // 一次性提示文案；null 时不显示
    noticeText: String? = null,
    onRedeemSubmit: () -> Unit = {},
    redeemConfirmTarget: String? = null,
    onRedeemConfirmed: () -> Unit = {},
    onRedeemDismiss: () -> Unit = {},
    // 支付宝授权二次确认：非 null 即弹出确认卡
    alipayConfirmPrompt: AlipayStart.Confirm? = null,
    onAlipayConfirmed: () -> Unit = {},
    onAlipayDismiss: () -> Unit = {},
    // 支付宝二维码：非 null 即弹 SketchSheet
    alipayQr: AlipayQr? = null,
    onAlipayOpenApp: (AlipayQr) -> Unit = {},
    onAlipayCopy: (AlipayQr) -> Unit = {},
    onAlipayQrConfirmed: () -> Unit = {},
    onAlipayQrDismiss: () -> Unit = {},
    onCheckAuthorization: () -> Unit = {},
    onContactEmail: () -> Unit = {},
    onContactCopyEmail: () -> Unit = {},
    showEquityTable: Boolean = false,
) {
    // The palette comes from the composition local, so every color below follows whatever theme
    // wraps this screen.
    val colors = LocalAppPalette.current
    // 主文案卡片的手绘描边形状
    val headingShape = remember { WobbleShape(6.dp, 13) }
    // 版式：顶部标题栏 + 可滚动内容 + 底部固定购买区；确认卡与二维码浮层叠在其上
    Box(Modifier.fillMaxSize()) {
    // The screen_membership tag sits on the inner column, not the outer Box, so overlays are
    // outside the tagged node.
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.bg)
            .testTag("screen_membership")
    ) {
        // 标题栏：左侧返回
        PageBar(
            title = stringResource(R.string.membership_title),
            nav = PageNav.Back,
            onNav = onBack,
            navTestTag = "action_back",
        )
        // weight(1f) gives the scroll area exactly the height left after the bar and footer, which
        // keeps the footer pinned and gives verticalScroll bounded constraints. The padding comes
        // after verticalScroll, so it is inside the scrolled content and scrolls with it.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp)
        ) {
            // 主文案卡片：海报黄底、微微倾斜
            Column(
                Modifier
                    .fillMaxWidth()
                    .graphicsLayer { rotationZ = -1.5f }
                    .background(colors.postYellow, headingShape)
                    .padding(horizontal = 16.dp, vertical = 14.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The sun illustration is fixed at 34 dp and precedes the headline, and its
                    // padding start of 10 dp supplies the gap.
                    Illustration(IllustrationKind.Sun, 34.dp)
                    // 标题与会员状态邮戳同行
                    Text(
                        text = stringResource(R.string.membership_headline),
                        color = colors.ink,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 10.dp, end = 8.dp),
                    )
                    // The stamp's text and tone both switch on membershipActive, and its test tag
                    // lets tests read the status without matching localized text.
                    Stamp(
                        text = if (membershipActive) stringResource(R.string.membership_status_on)
                               else stringResource(R.string.membership_status_off),
                        tone = if (membershipActive) StampTone.Sage else StampTone.Muted,
                        modifier = Modifier.testTag("screen_membership_status"),
                    )
                }
                // The body copy has no test tag and always shows, whatever the membership state.
                Text(
                    text = stringResource(R.string.membership_body),
                    color = colors.ink2,
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
            // 权益对比表
            MembershipTable(
                showEquityTable,
                Modifier.padding(top = 14.dp),
            )
            // 免费说明脚注
            Text(
                text = stringResource(R.string.membership_free_note),
                color = colors.ink3,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 10.dp)
            )
            // 支付宝直购可用且未开通时显示定价区
            if (directPayEnabled && !membershipActive) {
                // The arguments are positional, so their order must match AlipayBuySection's
                // parameter order: price, purchase stage, then the three callbacks.
                AlipayBuySection(
                    directPrice,
                    onDirectBuy,
                    alipayPayStage,
                    onStartAlipay,
                    onCheckAuthorization,
                )
            }
            // 兑换入口：提交时未登录先去登录；已登录且不在提交中、兑换码非空才提交
            if (redeemEnabled && !membershipActive) {
                // Expansion uses isNotEmpty while submission uses isNotBlank, so a code of "  "
                // opens the card but pressing submit does nothing. Login is checked first, so a
                // signed-out user is sent to login even with an empty code.
                OfferAndRedeemCard(
                    onXhsClick = onRedeem,
                    code = redeemCode,
                    onCodeChange = onRedeemCodeChange,
                    redeemEnabled = redeemSubmitting,
                    // 已兑换或已输入兑换码时展开
                    initiallyExpanded = redeemDone || redeemCode.isNotEmpty(),
                    onRedeem = {
                        if (!isLoggedIn) onLoginClick()
                        else if (!redeemSubmitting && redeemCode.isNotBlank()) onRedeemSubmit()
                    },
                )
            }
            // 兑换入口开放时才显示联系方式
            if (redeemEnabled) {
                // Unlike the redeem card, this contact block also stays visible after membership
                // becomes active.
                ContactAuthor(onContactEmail, onContactCopyEmail)
            }
            // The notice and the purchase error are independent, so both can show at once, with
            // the notice first in ok color and the error below in danger color.
            noticeText?.let {
                Text(
                    text = it,
                    color = colors.ok,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 8.dp).testTag("membership_notice")
                )
            }
            if (purchaseError != null) {
                Text(
                    text = purchaseError,
                    color = colors.danger,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 8.dp).testTag("membership_error")
                )
            }
            // 调试入口：未开通时发放会员，已开通时撤销
            if (devStubAvailable && isLoggedIn) {
                // The debug action is only reachable when the stub is available and the user is
                // signed in. Its label, callback and test tag all switch together on
                // membershipActive.
                Box(Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) {
                    TextAction(
                        text = if (membershipActive) {
                            // When membership is active, the label offers revoking and the click
                            // calls onRevoke.
                            stringResource(R.string.membership_revoke_stub)
                        } else {
                            // When membership is inactive, the label offers a grant and the click
                            // calls onDevGrant.
                            stringResource(R.string.membership_dev_grant)
                        },
                        onClick = if (membershipActive) onRevoke else onDevGrant,
                        tone = TextTone.Muted,
                        testTag = if (membershipActive) "action_membership_revoke" else "action_membership_dev_grant",
                    )
                }
            }
        }
        // 未开通时显示底部固定购买区
        if (!membershipActive) {
            // The footer receives login state and both channel flags, so it decides itself which
            // purchase path onPay represents. It is hidden entirely once membership is active.
            MembershipFoot(
                isLoggedIn,
                directPayEnabled,
                redeemEnabled,
                directPrice,
                alipayPayStage,
                onPay,
                onLoginClick,
            )
        }
    }
    // 兑换确认
    if (redeemConfirmTarget != null) {
        // redeemConfirmTarget is formatted into the message resource, so an empty string still
        // opens the dialog, because only null hides it.
        AppConfirmDialog(
            title = stringResource(R.string.membership_redeem_confirm_title),
            message = stringResource(R.string.membership_redeem_confirm_message, redeemConfirmTarget),
            confirmText = stringResource(R.string.membership_redeem_confirm_action),
            onConfirm = onRedeemConfirmed,
            dismissText = stringResource(R.string.action_cancel),
            onDismiss = onRedeemDismiss,
        )
    }
    // 支付宝授权二次确认：沿用兑换确认的标题；sharedPerk 时追加共享说明
    if (alipayConfirmPrompt != null) {
        // Both strings are resolved whenever the prompt is present, even if the shared note is
        // then unused, which keeps the composable calls unconditional within this branch.
        val message = stringResource(
            R.string.membership_alipay_confirm_message,
            alipayConfirmPrompt.email,
        )
        val shared = stringResource(R.string.membership_alipay_confirm_shared)
        // When sharedPerk is true, the message becomes the email line, then a blank line, then the
        // shared-perk note. When it is false, only the email line shows.
        AppConfirmDialog(
            title = stringResource(R.string.membership_redeem_confirm_title),
            message = if (alipayConfirmPrompt.sharedPerk) message + "\n\n" + shared else message,
            confirmText = stringResource(R.string.membership_alipay_confirm_action),
            onConfirm = onAlipayConfirmed,
            dismissText = stringResource(R.string.action_cancel),
            onDismiss = onAlipayDismiss,
        )
    }
    // 支付宝二维码半屏
    if (alipayQr != null) {
        // open is always true here, so visibility depends entirely on alipayQr. onAlipayQrDismiss
        // must lead the caller to set alipayQr to null, or the sheet stays.
        SketchSheet(
            visible = true,
            onDismissRequest = onAlipayQrDismiss,
            testTag = "sheet_membership_alipay_qr",
            title = stringResource(R.string.membership_alipay_qr_title),
        ) {
            // The open-app and copy lambdas capture the same alipayQr being displayed, so those
            // callbacks receive exactly the code the user sees.
            AlipayQrBody(
                alipayQr,
                { onAlipayOpenApp(alipayQr) },
                { onAlipayCopy(alipayQr) },
                onAlipayQrConfirmed,
            )
        }
    }
    }
}

/*
 * Chooses the membership screen's footer from sign-in state, pay mode and redeem flag, and each
 * branch returns early, so at most one footer bar is shown. The direct-pay button's label and
 * enabled state come from the price and the payment stage.
 */
// Footer bar of the membership screen: the login button when the user is signed out,
// the Alipay payment button for direct pay, and the pay button otherwise (none when redeem is enabled).
@Composable
private fun MembershipFoot(
    loggedIn: Boolean,
    directPay: Boolean,
    redeemEnabled: Boolean,
    price: DirectPrice,
    stage: DirectPayStage,
    onPay: () -> Unit,
    onLogin: () -> Unit,
) {
    // 未登录：一个「去登录」按钮
    if (!loggedIn) {
        PaperFootBar {
            SketchPrimaryButton(
                text = stringResource(if (!directPay && redeemEnabled) R.string.membership_redeem_login else R.string.membership_login_to_pay),
                onClick = onLogin,
                testTag = "action_membership_login",
                icon = LucideIcons.UserRound,
            )
        }
        return
    }

    // 直付：一个「支付宝支付 · ¥...」主按钮，没有副按钮。
    if (directPay) {
        // Any price other than Ready leaves the button disabled and falls back to the plain action
        // label.
        val ready = price as? DirectPrice.Ready
        val stillPending = stage == DirectPayStage.StillPending
        // StillPending counts as idle, so the button is enabled again as in Idle; Opening and
        // Checking keep it disabled.
        val idle = stage == DirectPayStage.Idle || stillPending
        PaperFootBar {
            // Stage text outranks the price: during Checking the label reads checking even when a
            // Ready price exists.
            val label = when {
                stage == DirectPayStage.Opening -> stringResource(R.string.membership_alipay_opening)
                stage == DirectPayStage.Checking -> stringResource(R.string.membership_alipay_checking)
                ready != null -> stringResource(R.string.membership_alipay_action_price, ready.display)
                else -> stringResource(R.string.membership_alipay_action)
            }
            SketchPrimaryButton(
                text = label,
                onClick = onPay,
                testTag = "action_membership_alipay",
                icon = LucideIcons.Check,
                enabled = idle && ready != null,
            )
        }
        return
    }

    // 兑换渠道：底栏不放按钮。
    if (redeemEnabled) return
    PaperFootBar {
        // This label follows the global ChannelFeatures flag, not the redeemEnabled parameter,
        // which is always false here.
        val btn = if (ChannelFeatures.redeemEnabled) R.string.membership_pay_action else ChannelPayment.payButtonLabelRes
        SketchPrimaryButton(
            text = stringResource(btn),
            onClick = onPay,
            testTag = "action_membership_pay",
            icon = LucideIcons.Plus,
        )
    }
}

/*
 * Renders the Alipay purchase area of the membership screen from two independent inputs: the price
 * state and the direct-pay stage. The composable holds no state of its own. Every user action goes
 * back through the callbacks it receives, so the caller owns retrying the price, rechecking a
 * payment and dismissing the pending notice. Any price state can appear alongside any stage, while
 * the tape label and terms line always render.
 */
// The Alipay purchase section of the membership screen: the tape label, the price
// area for each price state, the terms line, and the buttons for the pending-payment stage.
@Composable
private fun AlipayBuySection(
  price: DirectPrice,
  onRetryPrice: () -> Unit,
  stage: DirectPayStage,
  onCheckAlipayPayment: () -> Unit,
  onDismissAlipayPending: () -> Unit,
) {
  // The palette comes from a composition local, so colours follow whatever palette the surrounding
  // theme provides.
  val palette = LocalAppPalette.current
  TapeLabel(
    text = stringResource(R.string.membership_alipay_tape),
    tone = TapeTone.Sage,
    modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
  )
  // Ready and Loading both reserve at least 36dp of height, so the terms line keeps its position
  // when Loading turns into Ready; Unavailable sets no minimum.
  when (price) {
    is DirectPrice.Ready ->
      Row(modifier = Modifier.heightIn(min = 36.dp), verticalAlignment = Alignment.Bottom) {
        // Both texts align by their first baseline, so the 22sp bold price and the 14sp suffix sit
        // on one visual line despite their different sizes.
        Text(
          text = price.display,
          color = palette.ink,
          fontSize = 22.sp,
          fontWeight = FontWeight.Bold,
          modifier = Modifier.alignByBaseline().testTag("membership_price"),
        )
        Text(
          text = stringResource(R.string.membership_alipay_once),
          color = palette.ink2,
          fontSize = 14.sp,
          modifier = Modifier.alignByBaseline().padding(start = 8.dp),
        )
      }
    // The test tags on the price nodes let UI tests tell the three price states apart by name.
    DirectPrice.Loading ->
      Text(
        text = stringResource(R.string.membership_alipay_price_loading),
        color = palette.ink3,
        fontSize = 14.sp,
        modifier = Modifier.heightIn(min = 36.dp).padding(top = 8.dp).testTag("membership_price_loading"),
      )
    DirectPrice.Unavailable ->
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
          text = stringResource(R.string.membership_alipay_price_unavailable),
          color = palette.ink2,
          fontSize = 14.sp,
          modifier = Modifier.testTag("membership_price_unavailable"),
        )
        // Retry only calls onRetryPrice; reloading the price and moving the state back through
        // Loading is left to the caller.
        TextAction(
          text = stringResource(R.string.membership_alipay_price_retry),
          onClick = onRetryPrice,
          testTag = "action_membership_price_retry",
          tone = TextTone.Go,
          modifier = Modifier.padding(start = 4.dp),
        )
      }
  }
  // The terms line renders for every price state and every stage.
  Text(
    text = stringResource(R.string.membership_alipay_terms),
    color = palette.ink3,
    fontSize = 13.sp,
    lineHeight = 18.sp,
    modifier = Modifier.padding(top = 4.dp),
  )
  // Idle and Opening render nothing here, so the section ends at the terms line until a payment
  // check begins.
  when (stage) {
    // Checking shows a note only, so this section offers no action while a check is in progress.
    DirectPayStage.Checking ->
      Text(
        text = stringResource(R.string.membership_alipay_checking_note),
        color = palette.ink2,
        fontSize = 13.5.sp,
        modifier = Modifier.padding(top = 10.dp).testTag("membership_alipay_checking"),
      )
    // StillPending offers two ways out: check the payment again, or dismiss the pending notice.
    DirectPayStage.StillPending ->
      Column(modifier = Modifier.padding(top = 10.dp).testTag("membership_alipay_pending")) {
        Text(
          text = stringResource(R.string.membership_alipay_still_pending),
          color = palette.ink2,
          fontSize = 13.5.sp,
          lineHeight = 19.sp,
        )
        // The two actions are spaced 16dp apart and centred vertically, so the icon on the recheck
        // action lines up with the plain dismiss text.
        Row(
          horizontalArrangement = Arrangement.spacedBy(16.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          TextAction(
            text = stringResource(R.string.membership_alipay_recheck),
            onClick = onCheckAlipayPayment,
            testTag = "action_membership_alipay_recheck",
            tone = TextTone.Go,
            icon = LucideIcons.RefreshCw,
          )
          // The Muted tone sets dismiss apart from the Go-toned recheck action.
          TextAction(
            text = stringResource(R.string.membership_alipay_dismiss_pending),
            onClick = onDismissAlipayPending,
            testTag = "action_membership_alipay_dismiss",
            tone = TextTone.Muted,
          )
        }
      }
    DirectPayStage.Idle, DirectPayStage.Opening -> Unit
  }
}

/*
 * Lays out a settings card with two stacked rows and an input area that opens beneath them. The
 * first row shows offer text from string resources, and tapping it calls onXhsClick directly. The
 * second row flips a saveable expanded flag. While that flag is true, RedeemField is composed
 * under the toggle with the code, its change callback, the enabled flag and the redeem callback
 * passed through unchanged. The caller therefore owns the code text and whether redeeming is
 * enabled, while the card owns only the open or closed state, which the chevron rotation also
 * reads.
 */
// Offer and redeem card: the offer row, the redeem toggle, and the code field
// that opens beneath the toggle while it is expanded.
@Composable
private fun OfferAndRedeemCard(
    onXhsClick: () -> Unit,
    code: String,
    onCodeChange: (String) -> Unit,
    redeemEnabled: Boolean,
    initiallyExpanded: Boolean,
    onRedeem: () -> Unit,
) {
    val palette = LocalAppPalette.current
    // rememberSaveable keeps the flag across recomposition and configuration changes such as
    // rotation; initiallyExpanded is read only when the state is first created, so a later change
    // to it neither opens nor closes the card.
    val expanded = rememberSaveable { mutableStateOf(initiallyExpanded) }
    // Modifier order matters here: the 20dp top padding sits outside the sketched card, while the
    // 14dp and 4dp padding applied after sketchCard sits inside its border.
    Column(
        modifier = Modifier
            .padding(top = 20.dp)
            .fillMaxWidth()
            .sketchCard(palette.surface, palette.ink2, 10.dp, 21, 1.4.dp)
            .padding(horizontal = 14.dp, vertical = 4.dp)
            .testTag("membership_offer_card"),
    ) {
        // appClickable comes before the 12dp vertical padding, so that padding lies inside the
        // tappable bounds, and heightIn keeps the row at least 56dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .dashedPaperRule(palette.line)
                .appClickable(onClick = onXhsClick)
                .testTag("action_membership_xhs")
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this column the width left after the trailing label, so the label
            // stays at the row's end even when the body text wraps.
            Column(modifier = Modifier.weight(1f)) {
                // The stamp sits beside the title on one line.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Stamp(
                        text = stringResource(R.string.membership_xhs_stamp),
                        tone = StampTone.Coral,
                    )
                    Text(
                        text = stringResource(R.string.membership_xhs_title),
                        color = palette.ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 20.sp,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
                Text(
                    text = stringResource(R.string.membership_xhs_body),
                    color = palette.ink2,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            Text(
                text = stringResource(R.string.membership_xhs_go),
                color = palette.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(start = 10.dp),
            )
        }
        // A tap anywhere on this row flips the flag, so one tap opens the field and the next
        // closes it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .appClickable { expanded.value = !expanded.value }
                .testTag("action_membership_redeem_toggle"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both icons are decorative, and the text beside them labels the row.
            Icon(
                imageVector = LucideIcons.ticket,
                contentDescription = null,
                tint = palette.ink2,
                modifier = Modifier.size(18.dp),
            )
            Text(
                text = stringResource(R.string.membership_redeem_toggle),
                color = palette.ink,
                fontSize = 15.sp,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
            )
            // A rotation of 180 degrees points the chevron up while the card is open, and 0
            // degrees points it down while closed; graphicsLayer applies this at draw time, so the
            // row's layout does not move.
            Icon(
                imageVector = LucideIcons.ChevronDown,
                contentDescription = null,
                tint = palette.ink3,
                modifier = Modifier
                    .size(18.dp)
                    .graphicsLayer { rotationZ = if (expanded.value) 180f else 0f },
            )
        }
        // Collapsing the card removes the field from composition, but the code text is held by the
        // caller, so it is still there when the field reopens.
        if (expanded.value) {
            RedeemField(code, onCodeChange, redeemEnabled, onRedeem)
        }
    }
}

/*
 * Renders the redeem-code input for the membership screen as a controlled field: the caller owns
 * `code` and `busy`, and every edit reaches it through `onChange` only after passing through
 * `RedeemCode.extractInput`. The `busy` flag locks both the text field and the redeem action while
 * a redemption is pending.
 */
/**
 * Part of the membership screen: the redeem-code field row, with its hint,
 * the input field and the redeem action.
 */
@Composable
private fun RedeemField(
    code: String,
    onChange: (String) -> Unit,
    busy: Boolean,
    onRedeem: () -> Unit,
) {
    val palette = LocalAppPalette.current
    // The hint, the row and the trailing spacer are emitted directly into the caller's layout, so
    // how they stack depends on the parent container.
    Text(
        stringResource(R.string.membership_redeem_hint),
        color = palette.ink2, fontSize = 13.sp, lineHeight = 18.sp,
    )
    // `paperRule` comes before `padding` in the chain, so it applies to the row's full bounds,
    // including the 2dp bottom gap.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .paperRule(palette.line)
            .padding(bottom = 2.dp),
    ) {
        // One flag gates both the field's `enabled` state and the keyboard Done handler, so Done
        // cannot start another redeem while `busy` is true.
        val editable = !busy
        // The field shows only what the caller passes back as `code`; if the caller ignores
        // `onChange`, typed text never appears. The keyboard is set to ASCII, upper-case
        // characters and no autocorrect.
        BasicTextField(
            value = code,
            onValueChange = { onChange(RedeemCode.extractInput(it)) },
            enabled = editable,
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyLarge.copy(
                color = palette.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
            ),
            cursorBrush = SolidColor(palette.accent),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Ascii,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { if (editable) onRedeem() }),
            decorationBox = { inner ->
                if (code.isEmpty()) {
                    // The placeholder is drawn only while `code` is empty; `inner()` must still
                    // run after it, or the editable text itself would not render.
                    FieldValue(stringResource(R.string.membership_redeem_placeholder), dim = true)
                }
                inner()
            },
            modifier = Modifier
                .weight(1f)
                .testTag("field_membership_redeem_code"),
        )
        // The action needs both `!busy` and a non-blank code, so a code of only spaces, such as "
        // ", keeps it disabled.
        TextAction(
            stringResource(R.string.membership_redeem_action), onRedeem,
            testTag = "action_membership_redeem", tone = TextTone.Go, enabled = !busy && code.isNotBlank(),
        )
    }
    // Adds an 8dp gap below the row.
    Spacer(Modifier.size(8.dp))
}

/*
 * Renders a payment step inside a caller's Column: a QR image built from the Alipay payload, a
 * centered hint, a row of text-link actions and a primary paid button. Apart from the cached QR
 * bitmap it holds no state of its own. All three actions go straight to the caller's callbacks, so
 * opening, copying and confirming payment are handled outside this code.
 */
// Lays out the Alipay QR code, its hint text, and the open, copy and paid actions.
@Composable
fun ColumnScope.AlipayQrBody(
    qr: AlipayQr,
    onOpen: () -> Unit,
    onCopy: () -> Unit,
    onPaid: () -> Unit,
) {
    val palette = LocalAppPalette.current
    // Keyed on qr.payload, so the QR bitmap is only rebuilt when the payload changes, not on every
    // recomposition. A new payload gives a new bitmap.
    val bitmap = remember(qr.payload) { QrCodeSupport.generateQrBitmap(qr.payload, 560) }
    // One shape is shared by clip and border so the image corners and the outline follow the same
    // 12dp curve.
    val shape = RoundedCornerShape(12.dp)
    // align(CenterHorizontally) needs the ColumnScope receiver, which is why this composable is
    // declared as a ColumnScope extension.
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = stringResource(R.string.membership_alipay_qr_title),
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .size(200.dp)
            .clip(shape)
            .border(1.5.dp, palette.ink, shape)
            .testTag("membership_alipay_qr_image"),
    )
    Text(
        stringResource(R.string.membership_alipay_qr_hint),
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        color = palette.ink2,
        fontSize = 13.5.sp,
        textAlign = TextAlign.Center,
        lineHeight = 19.sp,
    )
    // Text-link actions (all on one line).
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // The open action and its trailing 16dp spacer appear together. When there is no browser
        // link, the copy action sits centered alone with no stray gap.
        if (qr.browserLink != null) {
            TextAction(
                text = stringResource(R.string.membership_alipay_qr_open),
                onClick = onOpen,
                testTag = "action_alipay_qr_open",
                tone = TextTone.Go,
            )
            Spacer(Modifier.size(16.dp))
        }
        TextAction(
            text = stringResource(R.string.membership_alipay_qr_copy),
            onClick = onCopy,
            testTag = "action_alipay_qr_copy",
            icon = LucideIcons.Copy,
        )
    }
    // Always enabled, so a tap always reaches onPaid. Whatever happens after that is up to the
    // caller.
    SketchPrimaryButton(
        text = stringResource(R.string.membership_alipay_qr_paid),
        onClick = onPaid,
        testTag = "action_alipay_qr_paid",
        icon = LucideIcons.Check,
        modifier = Modifier.padding(top = 12.dp),
        enabled = true,
    )
}

/*
 * Renders a three-column membership comparison (benefit name, free plan, member plan) from string
 * resources. A list of FeatRow values is built first, optionally including a fonts row, and then
 * drawn beneath a header whose column weights match the body rows. Colours come from the palette
 * in LocalAppPalette.
 */
// Draws the membership comparison table: a header row of plan labels
// followed by one row per benefit.
@Composable
private fun MembershipTable(showFonts: Boolean, modifier: Modifier = Modifier) {
    val p = LocalAppPalette.current
    // listOfNotNull drops the fonts entry when showFonts is false, and the filter then drops the
    // photo entry. That leaves 6 rows when showFonts is true and 5 when it is false.
    val rows = listOfNotNull(
        FeatRow(R.string.membership_row_sync, R.string.membership_row_sync_free, R.string.membership_row_sync_member),
        FeatRow(R.string.membership_row_babies, R.string.membership_row_babies_free, R.string.membership_row_babies_member),
        FeatRow(R.string.membership_row_family, R.string.membership_row_family_free, R.string.membership_row_family_member),
        FeatRow(R.string.membership_benefit_widgets, R.string.membership_row_none, R.string.membership_row_yes, true),
        if (showFonts) FeatRow(R.string.membership_row_fonts, R.string.membership_row_fonts_free, R.string.membership_row_fonts_member) else null,
        FeatRow(R.string.membership_benefit_soothe, R.string.membership_row_soothe_free, R.string.membership_row_soothe_member),
        FeatRow(R.string.membership_benefit_photo, R.string.membership_row_none, R.string.membership_row_yes, true)
    ).filter { it.name != R.string.membership_benefit_photo } // the photo benefit is not shown in the table

    Column(modifier = modifier.fillMaxWidth()) {
        // Header row
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
            // This empty weighted box stands over the name column so the labels line up with body
            // rows, which use the same 1.2/1/1 weights. The name column gets 1.2/3.2 of the width,
            // which is 37.5%.
            Box(Modifier.weight(1.2f))
            Text(stringResource(R.string.membership_feat_free),
                modifier = Modifier.weight(1f), color = p.ink3, fontSize = 13.sp)
            Text(stringResource(R.string.membership_feat_member),
                modifier = Modifier.weight(1f), color = p.coral, fontSize = 13.sp)
        }
        // Each row is drawn with paperRule in the p.line colour before vertical padding is added.
        // Cells are top-aligned so that wrapped text in one column does not shift the others.
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth().paperRule(p.line).padding(vertical = 10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(stringResource(row.name), modifier = Modifier.weight(1.2f), color = p.ink, fontSize = 14.5.sp)
                Text(stringResource(row.free), modifier = Modifier.weight(1f), color = p.ink3, fontSize = 14.5.sp)
                // Rows built with tick set to true (widgets and photo) show the member value in
                // coral, matching the member header. All other member values use ink, and every
                // member value is bold.
                Text(stringResource(row.member), modifier = Modifier.weight(1f),
                    color = if (row.tick) p.coral else p.ink, fontSize = 14.5.sp,
                    fontWeight = FontWeight.Bold, lineHeight = 20.sp)
            }
        }
    }
}

/*
 * Renders the contact block of the membership settings screen: a bold title, a body paragraph,
 * then two tappable contact lines. ContactAuthor reads the theme palette and hands each line its
 * caller-supplied callback, so what a tap does is decided outside this code. Test tags on the
 * block and on each line let UI tests find them.
 */
@Composable
private fun ContactAuthor(onEmail: () -> Unit, onWechat: () -> Unit) {
    val p = LocalAppPalette.current
    Column(Modifier.fillMaxWidth().padding(top = 16.dp).testTag("membership_contact_author"),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Title uses the primary ink color; the body below uses the secondary ink2 color.
        Text(stringResource(R.string.membership_contact_title), color = p.ink, fontSize = 15.sp,
            fontWeight = FontWeight.Bold)
        // Short explanatory body under the title (14sp / 20sp line height).
        Text(stringResource(R.string.membership_contact_body), color = p.ink2, fontSize = 14.sp,
            lineHeight = 20.sp, modifier = Modifier.padding(top = 4.dp))
        // Contact handles on separate lines: email first, then WeChat.
        ContactLine(
            stringResource(R.string.membership_contact_email, stringResource(R.string.author_contact_email)),
            tag = "action_contact_email", onClick = onEmail, modifier = Modifier.padding(top = 2.dp))
        // Each contact string inserts an author handle resource into a label resource, so handle
        // and wording can change separately. This line gets no top padding, since the 44dp minimum
        // height of each line already spaces the rows.
        ContactLine(
            stringResource(R.string.membership_contact_wechat, stringResource(R.string.author_contact_wechat)),
            tag = "action_contact_wechat", onClick = onWechat)

    }
}

// A tappable contact line: accent colored, underlined, at least 44dp tall.
@Composable
private fun ContactLine(text: String, tag: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val p = LocalAppPalette.current
    // The caller's modifier comes first, so padding like the 2dp above sits outside the tap area.
    // heightIn precedes clickable, making the whole 44dp box tappable, not just the text.
    // Role.Button tells accessibility services it is a button.
    Box(modifier = modifier.heightIn(min = 44.dp).clickable(onClick = onClick, role = Role.Button).testTag(tag),
        contentAlignment = Alignment.CenterStart) {
        Text(text, color = p.accent, fontSize = 14.5.sp, textDecoration = TextDecoration.Underline)
    }
}
