/*
 * Builds Alipay scan content from a QR string and a purchase URL, using the QR text as the payload
 * when present.
 */
package com.cyvador.bubbook.ui.settings

/**
 * 支付宝扫码内容：[payload] 为二维码内容，[browserLink] 为可在浏览器打开的 http(s) 地址（若有）。
 */
data class AlipayQr(
    val payload: String,
    val browserLink: String?,
) {
    /** 复制载体：有浏览器地址时贴地址，否则贴码文。 */
    val copyText: String get() = browserLink ?: payload

    companion object {
        fun of(purchaseUrl: String?, qrCode: String?): AlipayQr {
            // qrCode comes first, so an http(s) QR code wins over an http(s) purchase URL as
            // browserLink.
            val candidates = listOfNotNull(qrCode, purchaseUrl)
            // Throws IllegalStateException when both inputs are null.
            val p = qrCode ?: purchaseUrl ?: error("缺少扫码内容")
            return AlipayQr(
                payload = p,
                // 取第一个 http(s) 开头的候选作为浏览器地址
                browserLink = candidates.firstOrNull {
                    it.startsWith("https://") || it.startsWith("http://")
                },
            )
        }
    }
}
