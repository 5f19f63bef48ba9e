/*
 * Sealed outcome of one activation attempt, so a when over it must handle every case. Only
 * PurchaseRequired and Unavailable carry data.
 */
package com.cyvador.bubbook.data.payment

/** 一次开通尝试的结论。 */
sealed interface DirectConsult {
    data object Granted : DirectConsult
    data object AlreadyMember : DirectConsult

    /** 云端判 revoked（开通接口 409）。 */
    data object Revoked : DirectConsult

    /** 需打开托管支付：[purchaseUrl] 与 [qrCode] 至少其一非空。 */
    data class PurchaseRequired(
        val displayPrice: String?,
        val purchaseUrl: String?,
        val qrCode: String?,
    ) : DirectConsult

    /** 服务暂不可用，附原因码。 */
    data class Unavailable(val reasonCode: String?) : DirectConsult
}
