package com.cyvador.bubbook.data.payment

import android.content.Context
import kotlinx.coroutines.flow.Flow

/**
 * cn 渠道「价格 → 开通(托管跳转/二维码) → 回校验」抽象。支付宝是托管跳转 + 异步到账，
 * 由屏幕层按状态驱动，而非塞进 [PaymentProvider.purchaseMembership]。
 *
 * UI 经 [PaymentProvider.directCheckout] 检测此能力（null = 该渠道只走 `purchaseMembership` 路径）。
 */
interface DirectCheckout {

    /** 渠道价格。无可付渠道 → [DirectPrice.Unavailable]。 */
    suspend fun loadPrice(): DirectPrice

    /** 开通：返回购买链接/二维码，或已开通、不可用、已撤销等结论。 */
    suspend fun consult(context: Context, userId: String): DirectConsult

    /** 校验到账：已到账、待到账或已撤销。 */
    suspend fun verify(context: Context, userId: String): DirectVerify

    /** 本地是否有在等异步到账的单。 */
    fun pendingFlow(context: Context, userId: String): Flow<Boolean>

    /** 清本地待到账状态；默认无操作。 */
    suspend fun clearPending(context: Context, userId: String) {}

}
