package com.cyvador.bubbook.ui.settings

import androidx.annotation.StringRes

/** 兑换码点击兑换的处理结果。 */
sealed interface RedeemStart {
    /** 兑换失败，附带提示文案资源。 */
    data class Error(@StringRes val messageRes: Int) : RedeemStart

    /** 需要先注册才能兑换。 */
    data object RequireRegister : RedeemStart

    /** 兑换前的确认。 */
    data class Confirm(val pending: PendingRedeem) : RedeemStart
}
