/*
 * Chooses the membership screen's footer from sign-in state, pay mode and redeem flag, and each
 * branch returns early, so at most one footer bar is shown. The direct-pay button's label and
 * enabled state come from the price and the payment stage.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.payment.ChannelFeatures
import com.cyvador.bubbook.data.payment.ChannelPayment
import com.cyvador.bubbook.data.payment.DirectPrice
import com.cyvador.bubbook.ui.components.sketch.PaperFootBar
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.theme.LucideIcons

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
