/*
 * Provides the cn channel's payment by delegating to AlipayNowPay. Callers must use directCheckout
 * because purchaseMembership always throws. Reconciliation is forwarded unchanged to
 * AlipayNowPay.reconcile.
 */
package com.cyvador.bubbook.data.payment

import android.app.Activity
import android.content.Context
import com.cyvador.bubbook.R

/** cn 渠道支付：支付宝，经 [AlipayNowPay] 直接开通。 */
object ChannelPayment : PaymentProvider {

    override val payButtonLabelRes: Int = R.string.membership_alipay_action

    override val canPurchase: Boolean = true

    override val directCheckout: DirectCheckout = AlipayNowPay

    override suspend fun purchaseMembership(activity: Activity, userId: String): PaymentResult =
        error("cn 渠道走 directCheckout，不应调用 purchaseMembership")

    override suspend fun reconcilePurchases(context: Context, userId: String) {
        AlipayNowPay.reconcile(context, userId)
    }
}
