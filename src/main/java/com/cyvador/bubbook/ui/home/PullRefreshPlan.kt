package com.cyvador.bubbook.ui.home

/**
 * 下拉刷新的规划结果。
 */
internal enum class PullRefreshPlan { Sync, LocalOnly, SessionExpired }
