/*
 * Provides two fixed composable icons for the main shell, users and download, each drawn by
 * PaperLineIcon from LucideIcons, and the main shell itself: the nav controller and the shared
 * state that MainShellBoxContent takes, the launch collectors, the startup and resume sync, the
 * update check, the sync banner, the tab bar and the add button (the page frame is in PageFrame.kt).
 */
package com.cyvador.bubbook.ui.shell

import android.content.Context
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.checklist.ChecklistLaunch
import com.cyvador.bubbook.data.custom.CustomRecordRepository
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.RecordTypePrefs
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.data.reminders.ReminderLaunch
import com.cyvador.bubbook.data.sync.JoinLaunch
import com.cyvador.bubbook.data.sync.SyncEngine
import com.cyvador.bubbook.data.update.LatestRelease
import com.cyvador.bubbook.data.update.UpdateSession
import com.cyvador.bubbook.ui.auth.rememberSignedIn
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.PaperLineIcon
import com.cyvador.bubbook.ui.navigation.Routes
import com.cyvador.bubbook.ui.record.LiveLeaveState
import com.cyvador.bubbook.ui.settings.MembershipReturnLaunch
import com.cyvador.bubbook.ui.settings.JoinNeedsLoginDialog
import com.cyvador.bubbook.ui.share.ShareCardDeck
import com.cyvador.bubbook.ui.soothe.SootheLaunch
import com.cyvador.bubbook.ui.soothe.SoothePlayer
import com.cyvador.bubbook.ui.theme.AppSize
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons
import com.cyvador.bubbook.ui.widgets.WidgetLaunch
import com.cyvador.bubbook.ui.home.asCustomTypesFlow
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

internal val mainShellUsersIcon: @Composable () -> Unit = {
    PaperLineIcon(LucideIcons.Users)
}

internal val mainShellDownloadIcon: @Composable () -> Unit = {
    PaperLineIcon(LucideIcons.Download)
}

@Composable
internal fun MainShellContent(
    navController: NavHostController,
    tabSwitchFadeIn: androidx.compose.animation.EnterTransition,
    paperIn: androidx.compose.animation.EnterTransition,
    tabSwitchFadeOut: androidx.compose.animation.ExitTransition,
    paperUnderOut: androidx.compose.animation.ExitTransition,
    paperDropOut: androidx.compose.animation.ExitTransition,
    paperBackOut: androidx.compose.animation.ExitTransition,
    statusTop: androidx.compose.ui.unit.Dp,
    tabBottomInset: androidx.compose.ui.unit.Dp,
    showJoinRequestBanner: Boolean,
    totalPendingJoins: Int,
    pendingJoinCounts: State<Map<String, Int>>,
    showUpdateBanner: Boolean,
    updateStatus: State<com.cyvador.bubbook.data.update.UpdateStatus>,
    context: Context,
    currentBabyId: State<String>,
    scope: CoroutineScope,
    babyRepo: BabyRepository,
    customTypes: State<List<CustomRecordTypeEntity>>,
    signedInForJoin: Boolean,
    homeEntrance: androidx.compose.runtime.MutableIntState,
    onLogout: () -> Unit,
    loggingOut: Boolean,
    logoutError: String?,
    availableUpdate: MutableState<LatestRelease?>,
    showUpdateDialog: MutableState<Boolean>,
    showCancelDownload: MutableState<Boolean>,
    addSheet: AddSheetState,
    joinNeedsLogin: MutableState<Boolean>,
    shareCardDeck: MutableState<ShareCardDeck?>,
    liveLeaveToastJob: MutableState<Job?>,
    liveLeaveToast: MutableState<String?>,
) {
    MainShellNavGraph(
        navController, tabSwitchFadeIn, paperIn, tabSwitchFadeOut, paperUnderOut, paperDropOut, paperBackOut,
        statusTop, tabBottomInset, showJoinRequestBanner, totalPendingJoins, pendingJoinCounts, showUpdateBanner,
        updateStatus, context, currentBabyId, scope, babyRepo, customTypes, signedInForJoin, homeEntrance,
        onLogout, loggingOut, logoutError, availableUpdate, showUpdateDialog, showCancelDownload, addSheet,
        joinNeedsLogin, shareCardDeck, liveLeaveToastJob, liveLeaveToast,
    ).invoke()
}

/** Bottom tab bar: home, pocket, stats. */
@Composable
internal fun AppTabBar(
    currentRoute: String,
    onHome: () -> Unit,
    onPocket: () -> Unit,
    onStats: () -> Unit,
    playing: Boolean,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(palette.bg)
            .navigationBarsPadding()
            .height(AppSize.tabBar),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        listOf(
            Triple("home", R.string.shell_home, onHome),
            Triple("pocket", R.string.shell_pocket, onPocket),
            Triple("stats", R.string.shell_stats, onStats),
        ).forEach { (route, label, onClick) ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .testTag("tab_$route")
                    .appClickable(onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(label),
                    color = if (currentRoute == route) palette.ink else palette.ink3,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        // Leaves room for the add button on the right; a playing soothe track shows as a dot there.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopEnd) {
            if (playing) Box(Modifier.size(6.dp).clip(CircleShape).background(palette.ink3))
        }
    }
}

/** The add button: opens the add-record sheet, or closes it when it is open. */
@Composable
internal fun AppFab(
    state: AddSheetState,
    onOpenPicker: () -> Unit,
    playing: Boolean,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    Box(
        modifier = modifier
            .navigationBarsPadding()
            .padding(end = 16.dp, bottom = 8.dp)
            .size(48.dp)
            .clip(CircleShape)
            .background(palette.ink)
            .testTag("fab_add")
            .appClickable(onClick = onOpenPicker),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            LucideIcons.Plus,
            contentDescription = stringResource(R.string.home_fab_add),
            modifier = Modifier
                .size(22.dp)
                .graphicsLayer { rotationZ = if (state.visible) 45f else 0f },
            tint = palette.bg,
        )
    }
}

/** Opens a record form for [type] (or the add sheet for null) for the current baby, resolved in [scope]. */
internal fun openRecordOrBabies(
    addSheet: AddSheetState,
    scope: CoroutineScope,
    currentBabyIdState: State<String?>,
    babyRepo: BabyRepository,
    navController: NavHostController,
    customTypes: State<List<CustomRecordTypeEntity>>,
    type: String?,
) {
    scope.launch {
        val baby: BabyEntity? = withContext(Dispatchers.IO) {
            currentBabyIdState.value?.takeIf { it.isNotEmpty() }
                ?.let { babyRepo.getBabyById(UUID.fromString(it)) }
                ?: babyRepo.resolveCurrentBaby()
        }
        openRecordOrBabies(baby, navController, type, addSheet, customTypes)
    }
}

/** Shows the leave hint of a live record for two seconds. */
internal fun notifyLiveLeaveHint(
    scope: CoroutineScope,
    context: Context,
    liveLeaveToastJob: MutableState<Job?>,
    liveLeaveToast: MutableState<String?>,
    state: LiveLeaveState,
) {
    val msg = when (state) {
        LiveLeaveState.None -> return
        LiveLeaveState.Running -> context.getString(R.string.home_live_leave_running_toast)
        LiveLeaveState.Paused -> context.getString(R.string.home_live_leave_paused_toast)
    }
    liveLeaveToastJob.value?.cancel()
    liveLeaveToast.value = msg
    liveLeaveToastJob.value = scope.launch { clearLiveLeaveHintAfterDelay(msg, liveLeaveToast) }
}

internal suspend fun runBackgroundSync(syncEngine: SyncEngine) {
    syncEngine.syncNow()
}

/** The sheet's reorder callback: moves the dragged key before the key it is over, then persists the order. */
internal fun sheetOrderLoader(
    scope: CoroutineScope,
    currentUserId: State<String?>,
    currentBabyId: State<String>,
    sheetOrder: MutableState<List<String>?>,
    orderMutex: Mutex,
    context: Context,
    customTypes: State<List<CustomRecordTypeEntity>>,
): (String, String) -> Unit =
    MainShellReorderAddTypes(scope, currentUserId, currentBabyId, sheetOrder, orderMutex, context, customTypes)

@Composable
fun MainShell(onSignOut: () -> Unit, loggingOut: Boolean, errorMessage: String?) {
    val context = LocalContext.current
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    val babyRepo = remember(context) { BabyRepository(context) }
    val syncEngine = remember(context) { SyncEngine.get(context) }
    val paperPose = remember { PaperPose() }
    val homeEntrance = remember { mutableIntStateOf(0) }
    val addSheet = remember { AddSheetState() }
    val orderMutex = remember { Mutex() }
    val availableUpdate = remember { mutableStateOf<LatestRelease?>(null) }
    val updateDismissed = remember { mutableStateOf(false) }
    val showUpdateDialog = remember { mutableStateOf(false) }
    val showCancelDownload = remember { mutableStateOf(false) }
    val joinNeedsLogin = remember { mutableStateOf(false) }
    val shareCardDeck = remember { mutableStateOf<ShareCardDeck?>(null) }
    val liveLeaveToastJob = remember { mutableStateOf<Job?>(null) }
    val liveLeaveToast = remember { mutableStateOf<String?>(null) }
    val updateToast = remember { mutableStateOf<String?>(null) }
    val sheetOrder = remember { mutableStateOf<List<String>?>(null) }
    val deferFirstSync = remember { AtomicBoolean(true) }

    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route ?: "home"
    val signedIn = rememberSignedIn()
    // The launch collectors start once; a join link reads the sign-in state when it arrives.
    val signedInNow = rememberUpdatedState(signedIn)
    val dockPlaying = SoothePlayer.state.collectAsStateWithLifecycle().value.playing
    val updateStatus = UpdateSession.status.collectAsStateWithLifecycle()
    val pendingJoinCounts = syncEngine.pendingJoinCounts.collectAsStateWithLifecycle()
    val syncError by syncEngine.lastError.collectAsStateWithLifecycle()
    val syncErrorOpensLogin by syncEngine.lastErrorOpensLogin.collectAsStateWithLifecycle()
    val currentUserId = BabyDataStore.currentUserIdFlow(context).collectAsStateWithLifecycle(initialValue = null)
    val currentBabyIdState = BabyDataStore.currentBabyIdFlow(context).collectAsStateWithLifecycle(initialValue = null)
    val currentBabyIdOrNull = currentBabyIdState.value
    val currentBabyId = remember(currentBabyIdState) { derivedStateOf { currentBabyIdState.value.orEmpty() } }
    val customTypes = produceState(emptyList<CustomRecordTypeEntity>(), currentBabyIdOrNull) {
        CustomRecordRepository(context)
            .observeActiveByBaby(currentBabyIdOrNull?.takeIf { it.isNotEmpty() }?.let(UUID::fromString))
            .collect(CustomTypesCollector(this))
    }
    val enabledTypes = produceState(emptyList<String>(), currentUserId.value, currentBabyIdOrNull) {
        val userId = currentUserId.value ?: return@produceState
        val babyId = currentBabyIdOrNull?.takeIf { it.isNotEmpty() } ?: return@produceState
        RecordTypePrefs.mergedEnabledFlow(context, userId, babyId, CustomRecordRepository(context).observeActiveByBaby(UUID.fromString(babyId)).asCustomTypesFlow())
            .collect(EnabledTypesCollector(this))
    }
    LaunchedEffect(enabledTypes.value) { sheetOrder.value = enabledTypes.value }
    val shownTypes = sheetOrder.value ?: enabledTypes.value

    // Launch collectors: widget, reminder, checklist, soothe, join and membership return.
    LaunchedEffect(navController) {
        launch { WidgetLaunch.pending.filterNotNull().collect(PendingLaunchCollector(navController, babyRepo, context)) }
        launch { ReminderLaunch.pending.collect(ReminderLaunchCollector(context, navController, babyRepo, TraceRepository(context))) }
        launch { ChecklistLaunch.pending.filterNotNull().collect(ChecklistLaunchCollector(context, navController, babyRepo)) }
        launch { SootheLaunch.pending.collect(SootheLaunchCollector(navController, babyRepo)) }
        launch { JoinLaunch.pending.filterNotNull().collect { JoinNeedsLoginCollector(signedInNow.value, navController, joinNeedsLogin).emit(it) } }
        launch {
            BooleanFilterFlow(MembershipReturnLaunch.pending).collect {
                navController.navigate("membership") { launchSingleTop = true }
            }
        }
    }
    // Startup sync after the first frame, then again on every resume.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { observerStartupSync(deferFirstSync, context, syncEngine) }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    LaunchedEffect(Unit) { checkLatestUpdate(updateDismissed, availableUpdate) }
    // Paper transitions: every destination change poses the arriving (push) or leaving (pop) page.
    DisposableEffect(navController) {
        val jobRef = Ref.ObjectRef<Job?>()
        var previousDepth = navController.currentBackStack.value.size
        var previousId = navController.currentBackStackEntry?.id
        val listener = NavController.OnDestinationChangedListener { controller, destination, _ ->
            val depth = controller.currentBackStack.value.size
            val arrivingId = controller.currentBackStackEntry?.id
            val push = depth >= previousDepth
            paperPose.movingId = if (push) arrivingId else previousId
            paperPose.anchorId = if (push) previousId else arrivingId
            paperPose.drop = !push && previousId != null && destination.route?.isTab() == true
            paperPose.phase = if (push) PaperPhase.Push else PaperPhase.Pop
            paperPose.progress.floatValue = 0f
            previousDepth = depth
            previousId = arrivingId
            jobRef.element?.cancel()
            val myJob = Ref.ObjectRef<Job?>()
            myJob.element = scope.launch { paperPoseAnimation(300, paperPose, myJob, jobRef) }
            jobRef.element = myJob.element
        }
        navController.addOnDestinationChangedListener(listener)
        JobListenerDisposable(jobRef, navController, listener)
    }

    val bannerAction = syncBannerAction(signedIn, syncError, syncErrorOpensLogin)
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val statusTop = pageTopInset(statusBarTop, bannerAction != null)
    val tabBottomInset = AppSize.tabBar + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val totalPendingJoins = pendingJoinCounts.value.values.sum()
    val palette = LocalAppPalette.current

    Column(Modifier.fillMaxSize()) {
        if (bannerAction != null) {
            // Sync error banner: a tap dismisses it, or opens sign-in when the session expired.
            Text(
                text = syncError.orEmpty() + "  " + stringResource(
                    if (bannerAction == SyncBannerAction.OpenLogin) R.string.shell_sync_error_login else R.string.shell_sync_error_dismiss,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .testTag("banner_sync_error")
                    .appClickable(onClick = {
                        when (bannerAction) {
                            SyncBannerAction.Dismiss -> syncEngine.clearError()
                            SyncBannerAction.OpenLogin -> navController.navigate(Routes.auth())
                        }
                    })
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = palette.ink,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Box(Modifier.weight(1f)) {
            MainShellBoxContent(
                paperPose = paperPose,
                showBottomBar = currentRoute.isTab(),
                boxScope = this,
                currentRoute = currentRoute,
                homeEntrance = homeEntrance,
                navController = navController,
                dockPlaying = dockPlaying,
                addSheet = addSheet,
                shownTypes = shownTypes,
                currentBabyId = currentBabyId,
                scope = scope,
                babyRepo = babyRepo,
                customTypes = customTypes,
                currentUserId = currentUserId,
                orderMutex = orderMutex,
                context = context,
                tabSwitchFadeIn = fadeIn(tween(180)),
                paperIn = slideInHorizontally(tween(300)) { it / 3 } + fadeIn(tween(300)),
                tabSwitchFadeOut = fadeOut(tween(180)),
                paperUnderOut = fadeOut(tween(300)),
                paperDropOut = slideOutVertically(tween(300)) { it } + fadeOut(tween(300)),
                paperBackOut = slideOutHorizontally(tween(300)) { it / 3 } + fadeOut(tween(300)),
                statusTop = statusTop,
                tabBottomInset = tabBottomInset,
                showJoinRequestBanner = totalPendingJoins > 0,
                totalPendingJoins = totalPendingJoins,
                pendingJoinCounts = pendingJoinCounts,
                showUpdateBanner = availableUpdate.value != null,
                updateStatus = updateStatus,
                signedInForJoin = signedIn,
                onLogout = onSignOut,
                loggingOut = loggingOut,
                logoutError = errorMessage,
                availableUpdate = availableUpdate,
                showUpdateDialog = showUpdateDialog,
                showCancelDownload = showCancelDownload,
                joinNeedsLogin = joinNeedsLogin,
                shareCardDeck = shareCardDeck,
                liveLeaveToastJob = liveLeaveToastJob,
                liveLeaveToast = liveLeaveToast,
                sheetOrder = sheetOrder,
                updateToast = updateToast,
            ).invoke()
        }
    }
    // A join link or "join a family baby" while signed out: sign in with the join as next, or drop the code.
    if (joinNeedsLogin.value) {
        JoinNeedsLoginDialog(
            onLogin = {
                joinNeedsLogin.value = false
                navController.navigate(Routes.auth(next = Routes.AUTH_NEXT_JOIN))
            },
            onDismiss = {
                joinNeedsLogin.value = false
                JoinLaunch.consume()
            },
        )
    }
}
