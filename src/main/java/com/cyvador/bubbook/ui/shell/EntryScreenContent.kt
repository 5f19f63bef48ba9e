/*
 * Builds the home route from a single navigation back-stack entry. It reads five values that other
 * screens write into that entry's savedStateHandle: the scroll day, the undo-delete id and time,
 * and the fresh-record trace and type. These are collected as lifecycle-aware state and passed,
 * with the shared shell state held in the constructor, to PageFrameContent inside a PageFrame
 * padded by the status-bar and tab-bar insets. The instance is built once, and invoke runs on each
 * composition of the route. The MutableState holders are passed through as references, so any
 * write made downstream lands on state the caller owns.
 */
package com.cyvador.bubbook.ui.shell

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.update.LatestRelease
import com.cyvador.bubbook.data.update.UpdateStatus
import kotlinx.coroutines.CoroutineScope

/**
 * 首页路由内容：从返回栈条目的 savedStateHandle 收集滚动日期、撤销删除、新记录高亮等状态，
 * 并以状态栏 / 底部 Tab 留白包进 [PageFrame]。
 */
internal class EntryScreenContent(
    private val statusTop: Dp,
    private val tabBottomInset: Dp,
    private val showJoinRequestBanner: Boolean,
    private val showUpdateBanner: Boolean,
    private val currentBabyId: State<String?>,
    private val scope: CoroutineScope,
    private val babyRepo: BabyRepository,
    private val navController: NavHostController,
    private val customTypes: State<List<CustomRecordTypeEntity>>,
    private val signedInForJoin: Boolean,
    private val homeEntrance: MutableIntState,
    private val totalPendingJoins: Int,
    private val pendingJoinCounts: State<Map<String, Int>>,
    private val context: Context,
    private val updateStatus: State<UpdateStatus>,
    private val availableUpdate: MutableState<LatestRelease?>,
    private val showUpdateDialog: MutableState<Boolean>,
    private val showCancelDownload: MutableState<Boolean>,
    private val addSheet: AddSheetState,
    private val joinNeedsLogin: MutableState<Boolean>,
) {
    /**
     * The operator form lets the instance stand in as the route's composable lambda taking an
     * AnimatedContentScope and a NavBackStackEntry. collectAsStateWithLifecycle collects only
     * while the entry's lifecycle is at least STARTED, so writes made while the route is hidden
     * are picked up when it returns.
     */
    @Composable
    operator fun invoke(
        transScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The -1L default applies only while "home_scroll_day" has never been set on this entry.
        // Reading the state recomposes the page whenever another screen sets the key.
        val scrollDay = backStackEntry.savedStateHandle
            .getStateFlow("home_scroll_day", -1L)
            .collectAsStateWithLifecycle()
        // The undo id and its timestamp come from separate keys and flows, so each one updates and
        // recomposes on its own.
        val undoDeleteId = backStackEntry.savedStateHandle
            .getStateFlow("undo_delete_id", "")
            .collectAsStateWithLifecycle()
        // This timestamp defaults to 0L until the key is written. It is passed alongside
        // undoDeleteId rather than combined with it.
        val undoDeleteAt = backStackEntry.savedStateHandle
            .getStateFlow("undo_delete_at", 0L)
            .collectAsStateWithLifecycle()
        // The fresh-record trace and type are also independent keys, each with its own flow and
        // default.
        val freshTrace = backStackEntry.savedStateHandle
            .getStateFlow("home_fresh_trace", "")
            .collectAsStateWithLifecycle()
        val freshType = backStackEntry.savedStateHandle
            .getStateFlow("home_fresh_type", "")
            .collectAsStateWithLifecycle()
        // The Float insets become dp one to one, so statusTop = 24f and tabBottomInset = 56f give
        // 24.dp top and 56.dp bottom padding.
        PageFrame(
            backStackEntry.id,
            modifier = Modifier.padding(top = statusTop, bottom = tabBottomInset),
        ) {
        // The collected values are passed as their State holders, like the constructor's State
        // objects, so Content reads their current values itself.
        Content(
            showJoinRequestBanner = showJoinRequestBanner,
            showUpdateBanner = showUpdateBanner,
            currentBabyIdState = currentBabyId,
            scope = scope,
            babyRepo = babyRepo,
            navController = navController,
            customTypesState = customTypes,
            signedInForJoin = signedInForJoin,
            entry = backStackEntry,
            homeEntranceState = homeEntrance,
            totalPendingJoins = totalPendingJoins,
            pendingJoinCountsState = pendingJoinCounts,
            context = context,
            updateStatusState = updateStatus,
            availableUpdateState = availableUpdate,
            showUpdateDialogState = showUpdateDialog,
            showCancelDownloadState = showCancelDownload,
            addSheet = addSheet,
            joinNeedsLoginState = joinNeedsLogin,
            scrollDayState = scrollDay,
            undoDeleteIdState = undoDeleteId,
            undoDeleteAtState = undoDeleteAt,
            freshTraceState = freshTrace,
            freshTypeState = freshType,
        )
        }
    }
}
