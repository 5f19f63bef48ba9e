/*
 * Maps server status strings to outcomes. fromWire matches wire exactly and case-sensitively, and
 * throws IllegalStateException for any unknown value.
 */
package com.cyvador.bubbook.data.membership

/**
 * 兑换结果；[wire] 为服务端返回的状态字符串。
 */
enum class RedeemStatus(val wire: String) {
    Granted("granted"),
    AlreadyMember("already_member"),
    Invalid("invalid"),
    Used("used"),
    Void("void"),
    Expired("expired"),
    RateLimited("rate_limited");

    companion object {
        fun fromWire(value: String): RedeemStatus =
            checkNotNull(entries.firstOrNull { it.wire == value }) { "未知的兑换结果: $value" }
    }
}
