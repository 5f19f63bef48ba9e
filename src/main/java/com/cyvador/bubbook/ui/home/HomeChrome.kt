package com.cyvador.bubbook.ui.home

import androidx.compose.runtime.Immutable

/** 首页外壳态 —— 下拉刷新 / 提示 / 撤销删除。 */
@Immutable
internal data class HomeChrome(
    val refreshing: Boolean,
    val refreshToast: String?,
    val refreshToastAction: RefreshToastAction,
    val actionToast: String?,
    val undoDelete: UndoDelete?,
)
