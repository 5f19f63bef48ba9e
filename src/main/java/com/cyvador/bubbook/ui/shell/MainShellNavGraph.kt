/*
 * Builds the app's main navigation host. The class holds the transitions and the shared state
 * handed down from the shell, and its invoke composable declares every route and passes each
 * screen only the parts of that state it needs. The transition is chosen from the route patterns
 * of the leaving and arriving destinations: a fade when both are tabs, and paper-style slides
 * otherwise, with a separate drop-out when a record route is popped. MutableState holders such as
 * the update-dialog flags, the share deck and the leave-toast job are passed by reference, so
 * screens write into state that the shell also owns. The argument names declared here must match
 * the route strings that callers pass to navigate.
 */
package com.cyvador.bubbook.ui.shell

import android.content.Context
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.update.LatestRelease
import com.cyvador.bubbook.data.update.UpdateStatus
import com.cyvador.bubbook.ui.navigation.isRecordDestination
import com.cyvador.bubbook.ui.share.ShareCardDeck

/**
 * 主壳 NavHost：各 route 的 composable 声明 + 转场映射。
 *
 * 转场策略：
 * - 主 tab 之间互相切：tabSwitchFadeIn / tabSwitchFadeOut
 * - 子路由 push/pop：paper-in / paper-under-out / paper-drop-out / paper-back-out
 *
 * 入参：
 * - [navController] — NavHost 控制器
 * - 各种共享状态（[pendingJoinCounts] 等）— 下传给 HomeScreen 等子页
 */
internal class MainShellNavGraph(
    private val navController: NavHostController,
    private val tabSwitchFadeIn: EnterTransition,
    private val paperIn: EnterTransition,
    private val tabSwitchFadeOut: ExitTransition,
    private val paperUnderOut: ExitTransition,
    private val paperDropOut: ExitTransition,
    private val paperBackOut: ExitTransition,
    // HomeScreen 入参
    private val statusTop: Dp,
    private val tabBottomInset: Dp,
    private val showJoinRequestBanner: Boolean,
    private val totalPendingJoins: Int,
    private val pendingJoinCounts: State<Map<String, Int>>,
    private val showUpdateBanner: Boolean,
    private val updateStatus: State<UpdateStatus>,
    private val context: Context,
    private val currentBabyId: State<String>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val babyRepo: BabyRepository,
    private val customTypes: State<List<CustomRecordTypeEntity>>,
    private val signedInForJoin: Boolean,
    private val homeEntrance: androidx.compose.runtime.MutableIntState,
    // SettingsScreen 入参
    private val onLogout: () -> Unit,
    private val loggingOut: Boolean,
    private val logoutError: String?,
    // 更新弹窗相关状态（传给 HomeScreen）
    private val availableUpdate: androidx.compose.runtime.MutableState<LatestRelease?>,
    private val showUpdateDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val showCancelDownload: androidx.compose.runtime.MutableState<Boolean>,
    // HomeScreen 的添加记录面板状态
    private val addSheet: AddSheetState,
    // 加入宝宝需先登录的提示状态（传给 HomeScreen）
    private val joinNeedsLogin: androidx.compose.runtime.MutableState<Boolean>,
    // 分享卡片状态（传给 StatsScreen）
    private val shareCardDeck: androidx.compose.runtime.MutableState<ShareCardDeck?>,
    // RecordScreen 的离开提示 Toast 及其 Job
    private val liveLeaveToastJob: MutableState<kotlinx.coroutines.Job?>,
    private val liveLeaveToast: MutableState<String?>,
) {
    // The operator lets the shell call the instance like a composable function. Plain values such
    // as loggingOut, logoutError and totalPendingJoins are fixed when the object is built, so new
    // values reach screens only through a new instance. The State-typed fields are read live.
    @Composable
    operator fun invoke() {
        // Each transition lambda compares initialState (the destination being left) with
        // targetState (the one being shown). Example: going from home to settings, where settings
        // is not a tab, settings enters with paperIn and home leaves with paperUnderOut. Pressing
        // back reverses this: home comes back with paperIn and settings leaves with paperBackOut.
        // Pop-enter reuses paperIn, so push and pop look the same on the arriving side.
        NavHost(
            navController = navController,
            startDestination = "home",
            modifier = Modifier.fillMaxSize(),
            enterTransition = {
                if (isTab(initialState.destination.route) && isTab(targetState.destination.route)) tabSwitchFadeIn
                else paperIn
            },
            exitTransition = {
                if (isTab(initialState.destination.route) && isTab(targetState.destination.route)) tabSwitchFadeOut
                else paperUnderOut
            },
            popEnterTransition = {
                if (isTab(initialState.destination.route) && isTab(targetState.destination.route)) tabSwitchFadeIn
                else paperIn
            },
            popExitTransition = {
                if (isTab(initialState.destination.route) && isTab(targetState.destination.route)) tabSwitchFadeOut
                else if (isRecordDestination(initialState.destination.route)) paperDropOut
                else paperBackOut
            },
        ) {
            // Home is the start destination, so it sits at the root of the back stack, and popping
            // past it leaves the NavHost.
            composable("home") {
                // pendingJoinCounts is unwrapped here with .value, so this entry recomposes when
                // the map changes. The other State parameters go down still wrapped, and
                // HomeScreen reads them itself. addSheet, joinNeedsLogin and the update flags are
                // shared holders, so HomeScreen's writes are visible to the shell.
                EntryScreenContent(
                    statusTop, tabBottomInset, showJoinRequestBanner, showUpdateBanner, currentBabyId, scope,
                    babyRepo, navController, customTypes, signedInForJoin, homeEntrance, totalPendingJoins,
                    pendingJoinCounts, context, updateStatus, availableUpdate, showUpdateDialog, showCancelDownload,
                    addSheet, joinNeedsLogin,
                ).invoke(this, it)
            }
            // Pocket and stats get the tab bottom inset like home does. Routes further down
            // receive only statusTop.
            composable("pocket") { PocketRoute(it, statusTop, tabBottomInset, navController) }
            composable("stats") {
                // The shareCardDeck holder itself is passed, not its value, so whatever
                // StatsScreen assigns to it is seen by the code that built this graph.
                StatsRouteEntry(statusTop, tabBottomInset, navController, shareCardDeck).invoke(this, it)
            }
            // Only type is a required path segment. The six query arguments default to an empty
            // string, so a bare "record/{type}" URL matches, and any omitted value arrives as ""
            // rather than null. Every argument is StringType, so bottleMl reaches the screen as
            // text. The popExitTransition check calls isRecordDestination on this route pattern,
            // not on the filled-in URL.
            composable(
                "record/{type}?traceId={traceId}&babyId={babyId}&customTypeId={customTypeId}&bottlePrefill={bottlePrefill}&bottleMl={bottleMl}&stockShort={stockShort}",
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("traceId") { type = NavType.StringType; defaultValue = "" },
                    navArgument("babyId") { type = NavType.StringType; defaultValue = "" },
                    navArgument("customTypeId") { type = NavType.StringType; defaultValue = "" },
                    navArgument("bottlePrefill") { type = NavType.StringType; defaultValue = "" },
                    navArgument("bottleMl") { type = NavType.StringType; defaultValue = "" },
                    navArgument("stockShort") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { RecordRouteContent(statusTop, navController, scope, context, liveLeaveToastJob, liveLeaveToast).invoke(this, it) }
            // From here on, most screens need only the status inset and the controller, and they
            // read their own route arguments from the back stack entry.
            composable("babies") { BabiesRouteContent(statusTop, navController).invoke(this, it) }
            // 编辑宝宝页
            composable(
                "baby-edit/{babyId}",
                arguments = listOf(navArgument("babyId") { type = NavType.StringType }),
            ) { BabyEditRouteContent(statusTop, navController).invoke(this, it) }
            // This route takes no babyId, unlike the edit and member routes around it.
            composable("join-baby") { JoinBabyRouteContent(statusTop, navController).invoke(this, it) }
            // 宝宝共享成员页
            composable(
                "baby-members/{babyId}",
                arguments = listOf(navArgument("babyId") { type = NavType.StringType }),
            ) { BabyMembersRouteContent(statusTop, navController).invoke(this, it) }
            // The logout callback and its status are constructor snapshots. A change in loggingOut
            // or logoutError is shown only after the shell rebuilds this graph.
            composable("settings") {
                // SettingsScreen gets no tabBottomInset, which matches the other pushed routes and
                // not the tabs.
                SettingsRouteContent(statusTop, navController, onLogout, loggingOut, logoutError).invoke(this, it)
            }
            // 导入记录页
            composable("piyo-import") { PiyoImportRoute(it, statusTop, navController) }
            // Reminders, the food library and the later plain routes take no arguments, so
            // navigating needs the exact string.
            composable("reminders") { RemindersRoute(it, statusTop, navController) }
            composable("food-library") {
                PageFrame(it.id, Modifier.padding(top = statusTop)) { FoodLibraryFrame(navController) }
            }
            // "首次里程碑"页
            composable("firsts") { PageFirsts(this, it, statusTop, navController) }
            // "宝宝日记"页
            composable("diaries") { PageDiary(this, it, statusTop, navController) }
            // 模板包列表 + 详情
            composable("packs") { PagePacks(this, it, statusTop, navController) }
            // packId is a required path segment with no default, unlike the optional query
            // arguments used elsewhere.
            composable(
                "pack/{packId}",
                arguments = listOf(navArgument("packId") { type = NavType.StringType })
            ) { PackRouteEntry(statusTop, navController).invoke(this, it) }
            // 准备清单
            composable("checklist") { ChecklistRouteEntry(statusTop, navController).invoke(this, it) }
            // The custom type list and the trash route are plain pushes. They leave with
            // paperBackOut on pop because they are not record routes.
            composable("custom-types") { CustomTypesRouteEntry(statusTop, navController).invoke(this, it) }
            composable("trash") { TrashRouteEntry(statusTop, navController).invoke(this, it) }
            // typeId is optional and defaults to "", so the route opens both bare and with an id.
            composable(
                "custom-type-edit?typeId={typeId}",
                arguments = listOf(navArgument("typeId") { type = NavType.StringType; defaultValue = "" }),
            ) { CustomTypeEditRoute(statusTop, navController).invoke(this, it) }
            // The record-types, overlay-settings and font-picker routes share the same
            // two-argument screen signature.
            composable("record-types") { RecordTypesRoute(statusTop, navController).invoke(this, it) }
            composable("overlay-settings") { OverlaySettingsRoute(statusTop, navController).invoke(this, it) }
            composable("font-picker") { FontPickerRoute(statusTop, navController).invoke(this, it) }
            // 关于 + 协议 + 注销账号
            composable("about") { AboutRoute(statusTop, navController).invoke(this, it) }
            // doc is a required path argument. The screen reads it from its back stack entry,
            // since only statusTop and navController are passed.
            composable(
                "legal/{doc}",
                arguments = listOf(navArgument("doc") { type = NavType.StringType }),
            ) { LegalRoute(statusTop, navController).invoke(this, it) }
            // The delete-account route sits next to about and legal, and it passes no callbacks,
            // unlike settings, which receives onLogout.
            composable("delete-account") { DeleteAccountRoute(statusTop, navController).invoke(this, it) }
            // 登录 / 注册页：mode 默认 login；next 默认空串
            composable(
                "auth?mode={mode}&next={next}",
                arguments = listOf(
                    navArgument("mode") { type = NavType.StringType; defaultValue = "login" },
                    navArgument("next") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { AuthEntryContent(navController, statusTop, context).invoke(this, it) }
            // The membership route takes no arguments. The auth route above is the only one whose
            // screen also receives context, besides record and home.
            composable("membership") { MembershipEntryContent(statusTop, navController).invoke(this, it) }
            // 疫苗计划页
            composable("vaccine-plan") {
                PageFrame(it.id, Modifier.padding(top = statusTop)) { VaccinePageFrame(navController).invoke(this) }
            }
            // 添加疫苗页
            composable("vaccine-add") { with(VaccineAddRoute(statusTop, navController)) { this@composable(it) } }
            // 库存页
            composable("inventory") { with(InventoryRoute(statusTop, navController)) { this@composable(it) } }
            // 库存批次详情页
            composable(
                "inventory-lot?lotId={lotId}",
                arguments = listOf(navArgument("lotId") { type = NavType.StringType; defaultValue = "" }),
            ) { with(InventoryLotRoute(statusTop, navController)) { this@composable(it) } }
            // 库存物品详情页
            composable(
                "inventory-item?itemId={itemId}&usedIn={usedIn}",
                arguments = listOf(
                    navArgument("itemId") { type = NavType.StringType; defaultValue = "" },
                    navArgument("usedIn") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { with(SupplyItemRoute(statusTop, navController)) { this@composable(it) } }
            // 疫苗标记页
            composable(
                "vaccine-mark/{entryId}?traceId={traceId}",
                arguments = listOf(
                    navArgument("entryId") { type = NavType.StringType },
                    navArgument("traceId") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { MainShellPageEntry(statusTop, navController, it) }
        }
    }
}
