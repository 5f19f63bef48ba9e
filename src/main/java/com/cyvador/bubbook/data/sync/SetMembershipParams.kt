package com.cyvador.bubbook.data.sync

import kotlinx.serialization.Serializable

/** 设置会员状态的参数：p_member 为 true 表示设为会员。 */
@Serializable
internal data class SetMembershipParams(val p_member: Boolean)
