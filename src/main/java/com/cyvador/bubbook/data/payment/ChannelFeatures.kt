/*
 * Holds constant switches for the distribution channel. The channel is fixed to "cn", so isCn is
 * always true and isPlay is always false.
 */
package com.cyvador.bubbook.data.payment

/** Per-channel feature switches ("cn" | "play"). */
object ChannelFeatures {
    val channel: String get() = "cn"

    val isPlay: Boolean get() = channel == "play"
    val isCn: Boolean get() = channel == "cn"

    val privacyPolicyUrl: String get() = "https://app.example/privacy".trim()

    val devMembershipStub: Boolean get() = false

    val redeemEnabled: Boolean get() = true

    val selfUpdateEnabled: Boolean get() = true
}
