package com.cyvador.bubbook.data.sync

import kotlinx.serialization.Serializable

/** 审核加入申请的参数：p_approve 为 true 表示通过。 */
@Serializable
internal data class ReviewJoinRequestParams(val p_request_id: String, val p_approve: Boolean)
