/*
 * Lays out the main shell's stacked layers inside an existing Box: the page content, the bottom
 * tab bar, the add-record sheet, one overlay toast and the add button. The class only holds the
 * state objects, callbacks and transitions handed in by its owner, and passes them on when invoke
 * runs. Its writes, such as bumping homeEntrance, and its reads of the toast states go to those
 * same shared state holders. Children are emitted in a fixed order because a Box draws later
 * children on top, so the button sits above the sheet and the toast.
 */
package com.cyvador.bubbook.ui.shell

import android.content.Context
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.update.LatestRelease
import com.cyvador.bubbook.data.update.UpdateStatus
import com.cyvador.bubbook.ui.components.AppOverlayToast
import com.cyvador.bubbook.ui.share.ShareCardDeck
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Every field is captured once at construction, so plain values like currentRoute or showBottomBar
 * keep the value they had when this instance was built and only a new instance sees them change.
 * The State and MutableState fields are read live instead.
 */
internal class MainShellBoxContent(
    private val paperPose: PaperPose,
    private val showBottomBar: Boolean,
    private val boxScope: BoxScope,
    private val currentRoute: String,
    private val homeEntrance: MutableIntState,
    private val navController: NavHostController,
    private val dockPlaying: Boolean,
    private val addSheet: AddSheetState,
    private val shownTypes: List<String>,
    private val currentBabyId: State<String>,
    private val scope: CoroutineScope,
    private val babyRepo: BabyRepository,
    private val customTypes: State<List<CustomRecordTypeEntity>>,
    private val currentUserId: State<String?>,
    private val orderMutex: Mutex,
    private val context: Context,
    private val tabSwitchFadeIn: EnterTransition,
    private val paperIn: EnterTransition,
    private val tabSwitchFadeOut: ExitTransition,
    private val paperUnderOut: ExitTransition,
    private val paperDropOut: ExitTransition,
    private val paperBackOut: ExitTransition,
    private val statusTop: Dp,
    private val tabBottomInset: Dp,
    private val showJoinRequestBanner: Boolean,
    private val totalPendingJoins: Int,
    private val pendingJoinCounts: State<Map<String, Int>>,
    private val showUpdateBanner: Boolean,
    private val updateStatus: State<UpdateStatus>,
    private val signedInForJoin: Boolean,
    private val onLogout: () -> Unit,
    private val loggingOut: Boolean,
    private val logoutError: String?,
    private val availableUpdate: MutableState<LatestRelease?>,
    private val showUpdateDialog: MutableState<Boolean>,
    private val showCancelDownload: MutableState<Boolean>,
    private val joinNeedsLogin: MutableState<Boolean>,
    private val shareCardDeck: MutableState<ShareCardDeck?>,
    private val liveLeaveToastJob: MutableState<Job?>,
    private val liveLeaveToast: MutableState<String?>,
    private val sheetOrder: MutableState<List<String>?>,
    private val updateToast: MutableState<String?>,
) {
    // Must run inside the Box that boxScope came from, since the tab bar, toast and button take
    // their alignment modifiers from that scope.
    @Composable
    fun invoke() {
        // Only the main content sees the provided paper pose; the tab bar, sheet, toast and button
        // are emitted outside this provider.
        CompositionLocalProvider(LocalPaperPose provides paperPose) {
            MainShellContent(
                navController,
                tabSwitchFadeIn,
                paperIn,
                tabSwitchFadeOut,
                paperUnderOut,
                paperDropOut,
                paperBackOut,
                statusTop,
                tabBottomInset,
                showJoinRequestBanner,
                totalPendingJoins,
                pendingJoinCounts,
                showUpdateBanner,
                updateStatus,
                context,
                currentBabyId,
                scope,
                babyRepo,
                customTypes,
                signedInForJoin,
                homeEntrance,
                onLogout,
                loggingOut,
                logoutError,
                availableUpdate,
                showUpdateDialog,
                showCancelDownload,
                addSheet,
                joinNeedsLogin,
                shareCardDeck,
                liveLeaveToastJob,
                liveLeaveToast,
            )
        }
        // The tab bar and the add button are gated by the same showBottomBar flag, so they always
        // appear and disappear together.
        if (showBottomBar) {
            // 底栏：首页 / pocket / stats 三个 tab 入口。
            AppTabBar(
                currentRoute = currentRoute,
                onHome = {
                    // 从其他 tab 切回首页时递增 homeEntrance 计数。
                    if (currentRoute != "home" && currentRoute.isTab()) {
                        // Counts only returns to home from another tab. On stats with a value of
                        // 3, a tap makes it 4. Tapping home while already on home, or from a route
                        // that is not a tab, leaves it unchanged before navigating.
                        homeEntrance.intValue = homeEntrance.intValue + 1
                    }
                    navController.navigateTab("home")
                },
                onPocket = { navController.navigateTab("pocket") },
                onStats = { navController.navigateTab("stats") },
                playing = dockPlaying,
                modifier = with(boxScope) { Modifier.align(Alignment.BottomCenter) },
            )
        }
        // 底部半屏抽屉。
        val customRecordTypes = customTypes.value
        // Reading customTypes.value just above subscribes this composition to it, so new custom
        // types recompose the sheet. The reorder callback is rebuilt by sheetOrderLoader on every
        // recomposition. Choosing a built-in type passes that type to openRecordOrBabies, whereas
        // the add button passes null.
        AddRecordOverlay(
            sheet = addSheet,
            enabledTypes = shownTypes,
            onSelectType = { type -> openRecordOrBabies(addSheet, scope, currentBabyId, babyRepo, navController, customTypes, type) },
            onOpenInventory = { scope.launch { onBabiesTapped(babyRepo, navController) } },
            onReorder = sheetOrderLoader(scope, currentUserId, currentBabyId, sheetOrder, orderMutex, context, customTypes),
            customTypes = customRecordTypes,
            onSelectCustom = { custom -> scope.launch { onCustomTypeChosen(babyRepo, navController, custom) } },
            onCreateType = { scope.launch { onAddCustomTapped(babyRepo, navController) } },
        )
        // 两路 toast 合并渲染：app 更新 toast 优先，否则显示 live-leave toast，
        // 共用同一个 AppOverlayToast。
        boxScope.AppOverlayToast(
            updateToast.value ?: liveLeaveToast.value,
            tag =
                if (updateToast.value != null) "toast_app_update" else "toast_live_leave",
        )
        // Acts as a toggle on the shared sheet state: a visible sheet is hidden, otherwise the
        // record entry opens with no preselected type.
        if (showBottomBar) {
            // 右下角 + 按钮：抽屉已打开时收起，否则打开记录入口。
            AppFab(
                state = addSheet,
                onOpenPicker = {
                    if (addSheet.visible) addSheet.hide()
                    else openRecordOrBabies(addSheet, scope, currentBabyId, babyRepo, navController, customTypes, type = null)
                },
                playing = dockPlaying,
                modifier = with(boxScope) { Modifier.align(Alignment.BottomEnd) },
            )
        }
    }
}
