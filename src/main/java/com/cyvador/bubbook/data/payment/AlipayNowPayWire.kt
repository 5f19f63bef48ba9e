/*
 * Turns the HTTP status code and body from the Alipay price, activation and arrival-check calls
 * into DirectPrice, DirectConsult and DirectVerify values. Each parser rejects any code outside
 * 2xx with an IllegalStateException that carries at most 200 characters of the body. The one
 * exception is 409: consult and verify accept it only when the body's status is "revoked". All
 * body and field reads go through objectOf, str and bool, so a blank body acts as an empty object.
 */
package com.cyvador.bubbook.data.payment

import java.math.BigDecimal
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Pure decoders for the Alipay membership responses: map HTTP code and body to
 * [DirectPrice], [DirectConsult] and [DirectVerify] (`displayPrice` wins over raw `price` in yuan).
 */
object AlipayNowPayWire {

    fun parsePrice(code: Int, text: String): DirectPrice {
        check(code in 200..299) { "支付宝价格接口 HTTP $code: ${text.take(200)}" }
        val json = objectOf(text)
        // A missing, null or non-boolean "available" counts as not available, the same as false.
        if (bool(json, "available") != true) return DirectPrice.Unavailable
        // Example: {"available":true,"price":"12.50"} has no displayPrice, so the result is
        // "¥12.5".
        val display = str(json, "displayPrice") ?: str(json, "price")?.let { formatYuan(it) }
        return if (display != null) DirectPrice.Ready(display) else DirectPrice.Unavailable
    }

    fun parseConsult(code: Int, text: String): DirectConsult {
        // This check comes before the 2xx gate, so 409 reaches its own branch instead of throwing.
        if (code == 409) {
            check(str(objectOf(text), "status") == "revoked") { "支付宝开通接口 409 但不是 revoked: ${text.take(200)}" }
            return DirectConsult.Revoked
        }
        check(code in 200..299) { "支付宝开通接口 HTTP $code: ${text.take(200)}" }
        val json = objectOf(text)
        // A missing status arrives here as null and falls through to the throwing else branch.
        return when (val status = str(json, "status")) {
            "already_member" -> DirectConsult.AlreadyMember
            "granted" -> DirectConsult.Granted
            "purchase_required" -> {
                val url = str(json, "purchaseUrl")
                val qrCode = str(json, "purchaseQrCode")
                // At least one target must be present, or the screen would have nothing to open or
                // show.
                check(url != null || qrCode != null) { "支付宝开通接口缺 purchaseUrl 和 purchaseQrCode" }
                DirectConsult.PurchaseRequired(
                    displayPrice = str(json, "displayPrice") ?: str(json, "price")?.let { formatYuan(it) },
                    purchaseUrl = url,
                    qrCode = qrCode,
                )
            }
            "unavailable" -> DirectConsult.Unavailable(str(json, "reasonCode"))
            else -> error("支付宝开通接口返回未知状态: $status")
        }
    }

    fun parseVerify(code: Int, text: String): DirectVerify {
        if (code == 409) {
            check(str(objectOf(text), "status") == "revoked") { "支付宝到账接口 409 但不是 revoked: ${text.take(200)}" }
            return DirectVerify.Revoked
        }
        check(code in 200..299) { "支付宝到账接口 HTTP $code: ${text.take(200)}" }
        return when (val status = str(objectOf(text), "status")) {
            "granted" -> DirectVerify.Granted
            "pending" -> DirectVerify.Pending
            else -> error("支付宝到账接口返回未知状态: $status")
        }
    }

    /** Compact ¥ label for a positive yuan amount (trailing zeros stripped); null when unparsable or not positive. */
    fun formatYuan(price: String): String? {
        // Unparsable text such as "abc" yields null instead of throwing.
        val value = runCatching { BigDecimal(price.trim()) }.getOrNull() ?: return null
        if (value.signum() <= 0) return null
        // "12.00" gives "¥12". toPlainString keeps "10" as "¥10" instead of the "1E+1" that
        // stripTrailingZeros would otherwise print.
        return "¥${value.stripTrailingZeros().toPlainString()}"
    }

    private fun objectOf(text: String): JsonObject {
        // Non-object JSON still throws at jsonObject.
        val source = text.ifBlank { "{}" }
        return Json.parseToJsonElement(source).jsonObject
    }

    /**
     * Numbers come back as their text, so 12 gives "12". JSON null and whitespace-only values give
     * null.
     */
    private fun str(json: JsonObject, key: String): String? =
        (json[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

    private fun bool(json: JsonObject, key: String): Boolean? =
        (json[key] as? JsonPrimitive)?.booleanOrNull
}
