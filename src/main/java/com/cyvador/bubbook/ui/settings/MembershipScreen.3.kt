/*
 * Renders the membership screen as a stateless composable. Every piece of state arrives as a
 * parameter and every user action goes back out through a callback, so the caller owns membership,
 * redeem and Alipay state. A full-screen Box holds a column with a title bar, a scrollable body
 * and a footer fixed at the bottom. Overlays are emitted after that column so they sit above it.
 * Which sections appear depends on membershipActive and the channel flags, and each dialog or
 * sheet shows only while its nullable parameter is non-null, so the caller closes it by clearing
 * that value.
 */
package com.cyvador.bubbook.ui.settings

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
import com.cyvador.bubbook.R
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
                    onRedeem = onRedeem,
                    code = redeemCode,
                    onCodeChange = onRedeemCodeChange,
                    submitting = redeemSubmitting,
                    // 已兑换或已输入兑换码时展开
                    expanded = redeemDone || redeemCode.isNotEmpty(),
                    onSubmit = {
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
