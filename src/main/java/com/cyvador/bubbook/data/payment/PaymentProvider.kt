package com.cyvador.bubbook.data.payment

import android.app.Activity
import android.content.Context
import androidx.annotation.StringRes

/** 渠道支付能力的抽象；UI 层读这里的渠道能力标记。 */
interface PaymentProvider {

    /** 购买会员。 */
    suspend fun purchaseMembership(activity: Activity, userId: String): PaymentResult

    /** 付款按钮文案资源。 */
    @get:StringRes val payButtonLabelRes: Int

    /** 是否可启动购买。 */
    val canPurchase: Boolean

    /** cn 渠道的直接开通（价格 → consult → verify）；默认 null，UI 只走 [purchaseMembership] 路径。 */
    val directCheckout: DirectCheckout? get() = null

    /** 对账回流；默认无操作。 */
    suspend fun reconcilePurchases(context: Context, userId: String) = Unit
}
