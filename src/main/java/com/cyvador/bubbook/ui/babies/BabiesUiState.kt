/*
 * Immutable state for the babies screen; every field defaults to empty or null, so the no-argument
 * instance serves as initial state.
 */
package com.cyvador.bubbook.ui.babies

import com.cyvador.bubbook.data.sync.MyJoinRequestDto

data class BabiesUiState(
    val babies: List<BabyListItem> = emptyList(),
    val currentBabyId: String? = null,
    /** 各宝贝的待处理数，key 为 babyId */
    val pendingCountsByBabyId: Map<String, Int> = emptyMap(),
    /** 登录用户发起的加入申请 */
    val myJoinRequests: List<MyJoinRequestDto> = emptyList(),
    val errorMessage: String? = null,
)
