/*
 * Builds the settings screen by collecting view-model state, the update status and several
 * preference flows, then passing them with a bundle of callbacks to SettingsBody. Dialogs and time
 * pickers are drawn after the body, each shown only while a local mutable flag or a view-model
 * field says so. User actions leave through the SettingsActions lambdas, which set those flags,
 * navigate, or call helpers with the coroutine scope and context. Logout uses a local started
 * flag, which is matched against the loggingOut, logoutError and signedIn inputs. Export sharing
 * runs in a fixed order: the view model publishes a pending file, the screen records it, consumes
 * it, and then launches the share intent.
 */
package com.cyvador.bubbook.ui.settings

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.AppearanceChoice
import com.cyvador.bubbook.data.datastore.AppearanceMode
import com.cyvador.bubbook.data.datastore.AppearanceStore
import com.cyvador.bubbook.data.datastore.LiveTimerStore
import com.cyvador.bubbook.data.datastore.StatsDayMode
import com.cyvador.bubbook.data.datastore.StatsDayStart
import com.cyvador.bubbook.data.datastore.StatsDayStore
import com.cyvador.bubbook.data.datastore.StatsReferencePreferences
import com.cyvador.bubbook.data.datastore.StatsReferenceStore
import com.cyvador.bubbook.data.datastore.currentAppLanguage
import com.cyvador.bubbook.data.datastore.systemResolvedLanguage
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.export.ExportShare
import com.cyvador.bubbook.data.telemetry.InstallTelemetry
import com.cyvador.bubbook.data.telemetry.InstallTelemetryStore
import com.cyvador.bubbook.data.update.UpdateInstallService
import com.cyvador.bubbook.data.update.UpdateSession
import com.cyvador.bubbook.data.update.humanizeUpdateError
import com.cyvador.bubbook.data.update.updateConfirmMessage
import com.cyvador.bubbook.ui.showExportLocalNote
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.components.clock.AppClockTimePicker
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.stats.StatsReferenceSettings
import com.cyvador.bubbook.ui.stats.statsReferenceAge
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.uiLanguage
import java.io.File
import java.time.LocalDate
import java.time.LocalTime

/**
 * Must be composed under an Activity context, because the share intent is built from it and
 * composition fails otherwise.
 */
@Composable
fun SettingsScreen(
    navController: NavHostController,
    onLogout: () -> Unit,
    /** 退出登录进行中：按钮 loading + 防重复点击 */
    loggingOut: Boolean = false,
    /** 退出失败原因；非空时结束本地 loading */
    logoutError: String? = null,
    viewModel: SettingsViewModel = viewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The State holder is kept instead of a delegated value, because handleUpdateAction receives
    // it and reads the current status when the action runs, not the status at composition.
    val updateStatusState = UpdateSession.status.collectAsStateWithLifecycle()
    // 下载中点取消时弹确认
    val showCancelDownload = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // error throws IllegalStateException, so this fails at once under a context that is not an
    // Activity.
    val activity = context as? Activity
        ?: error("SettingsScreen 必须在 Activity 中组合")
    val palette = LocalAppPalette.current
    val scope = rememberCoroutineScope()
    val isMember = rememberIsMember()
    val canUpload = rememberCanUpload()
    val showPaywall = remember { mutableStateOf(false) }
    var showLogoutConfirm by remember { mutableStateOf(false) }
    // 退出点击后本地立即 loading，直到登出结束或失败
    val logoutStarted = remember { mutableStateOf(false) }
    // 外观偏好（昼夜时段 + 字体）
    val appearanceFlow = AppearanceStore.choice(context)
    // Fallback used until the appearance store emits. collectAsStateWithLifecycle only displays it
    // and never writes it back.
    val defaultAppearance = AppearanceChoice(AppearanceMode.Light, 420, 1260)
    val appearanceState = appearanceFlow.collectAsStateWithLifecycle(
        initialValue = defaultAppearance,
    )
    // 昼/夜时间选择：true = 白天，false = 黑夜，null = 关闭
    val dayNightPicker = remember { mutableStateOf<Boolean?>(null) }
    // 统计日分界时间选择
    val dayStartPicker = remember { mutableStateOf(false) }
    // This flag is passed into pickAppearanceMode and saveDayNightTime so those helpers can close
    // the sheet themselves.
    val appearanceSheet = remember { mutableStateOf(false) }
    // 语言选择弹窗
    val languageSheet = remember { mutableStateOf(false) }
    // 统计日分界偏好
    val dayStart by StatsDayStore.start(context)
        .collectAsStateWithLifecycle(
            initialValue = StatsDayStart(StatsDayMode.Midnight, 0),
        )
    // 计时浮框偏好
    val liveTimerOn by LiveTimerStore.enabledFlow(context)
        .collectAsStateWithLifecycle(initialValue = LiveTimerStore.isEnabled())
    // 匿名安装统计上报偏好
    val telemetryOn by InstallTelemetryStore.enabledFlow(context)
        .collectAsStateWithLifecycle(initialValue = InstallTelemetryStore.isEnabled(context))

    // 当前宝宝的参考偏好：按宝宝 id 分组收集，切换宝宝时重建。
    val currentBabyForSettings = uiState.currentBaby
    val babyIdForSettings = currentBabyForSettings?.id
    // key(babyId) drops the remembered flow and its collector when the baby changes, so the
    // previous baby's config is never shown for the new one. A null id yields a null config.
    val referenceCfg: StatsReferencePreferences? = key(babyIdForSettings) {
        if (babyIdForSettings == null) return@key null
        val cfgFlow = remember(babyIdForSettings) {
            StatsReferenceStore.observe(context, babyIdForSettings)
        }
        // The initial null means that, until the first emission, the reference dialog is not
        // composed and SettingsBody receives null for the enabled flag.
        cfgFlow.collectAsStateWithLifecycle(initialValue = null).value
    }
    // 参考设置弹窗开关，切换宝宝时重置
    var refStatsVisible by remember(babyIdForSettings) { mutableStateOf(false) }

    // Both are needed: the age is computed from the baby, and the dialog reads the loaded config.
    if (currentBabyForSettings != null && referenceCfg != null) {
        StatsReferenceSettings(
            refStatsVisible,
            statsReferenceAge(currentBabyForSettings, LocalDate.now()),
            referenceCfg,
            { refStatsVisible = false },
            { enabled -> setReferenceEnabled(scope, context, currentBabyForSettings, enabled) },
            { metric, onDone -> setReferenceMetric(scope, context, currentBabyForSettings, metric, onDone) },
        )
    }

    // 当前界面语言
    val language = currentAppLanguage()
    // 跟随系统时解析出的语言
    val systemLanguage = systemResolvedLanguage()

    // 最近一次分享的导出文件
    val lastSharedFile = remember { mutableStateOf<File?>(null) }
    // Registered on every composition, as the launcher API requires, even when nothing is being
    // shared.
    val shareLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) {
        // lastSharedFile still holds the file that was shared, so the result handler can tell
        // which export this result belongs to.
        onShareResult(viewModel, lastSharedFile, it)
    }

    // 收到 ViewModel 准备好的导出文件后弹出分享
    LaunchedEffect(uiState.pendingShareFile) {
        // Null means nothing is pending. The effect reruns whenever the pending file changes.
        val path = uiState.pendingShareFile ?: return@LaunchedEffect
        lastSharedFile.value = path
        // Consuming changes the effect key back to null, so the restarted effect returns early and
        // the same file is not shared twice. The lines that follow have no suspension point, so
        // they finish before that restart.
        viewModel.consumePendingShare()
        val zip = path
        val intent = ExportShare.createShareIntent(activity, zip)
        shareLauncher.launch(intent)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The helper receives the DisposableEffectScope so it can build the onDispose result. A new
    // lifecycle owner re-registers the observer.
    DisposableEffect(lifecycleOwner) {
        observeSettingsLifecycle(lifecycleOwner, viewModel, this)
    }

    // A font name is shown only for languages that use sketch text; otherwise null is passed.
    val fontName = if (uiLanguage().usesSketchText) {
        rememberActiveFontName(appearanceState.value.fontId, isMember)
    } else {
        null
    }

    // The current time is passed as minute of day, for example 14:30 gives 14 * 60 + 30 = 870. It
    // is read at composition and changes only when the screen recomposes.
    SettingsBody(
        uiState,
        appearanceState.value,
        appearanceSheet.value,
        LocalTime.now().let { it.hour * 60 + it.minute },
        liveTimerOn,
        language,
        updateStatusState.value,
        isMember,
        "0.1.896",
        SettingsActions(
            { navController.popBackStack() },
            { route -> navController.navigate(route) },
            { showPaywall.value = true },
            { showLogoutConfirm = true },
            viewModel::openFeedback,
            viewModel::openChangePassword,
            viewModel::export,
            { navController.navigate("piyo-import") },
            viewModel::clearMessage,
            { mode -> pickAppearanceMode(scope, appearanceSheet, context, mode) },
            { dayNightPicker.value = true },
            { dayNightPicker.value = false },
            { languageSheet.value = true },
            { step -> pickFontStep(scope, context, step) },
            { on -> setLiveTimerEnabled(scope, context, on) },
            { on -> setAppearanceOption(scope, context, on) },
            { on -> setBabyReferenceEnabled(babyIdForSettings, scope, context, on) },
            { refStatsVisible = true },
            { enabled ->
                InstallTelemetryStore.setEnabled(context, enabled)
                // 打开时立即上报一次
                if (enabled) {
                    // Turning reporting on also triggers one report right away. Turning it off
                    // only stores the preference.
                    InstallTelemetry.trigger(context)
                }
            },
            { handleUpdateAction(context, viewModel, updateStatusState, showCancelDownload) },
            { dayStartPicker.value = true },
        ),
        showExportLocalNote(uiState.signedIn, canUpload, uiState.hasDirty),
        dayStart,
        telemetryOn,
        referenceCfg?.enabled,
        fontName,
    )

    // 已点退出且未失败，并且仍在登出或仍处于登录态时视为退出中
    val logoutInProgress = logoutStarted.value && logoutError == null && (loggingOut || uiState.signedIn)
    // Resets the local logout state once the parent has stopped logging out. For example, after
    // confirming, logoutStarted is true; while loggingOut is true nothing happens. When loggingOut
    // turns false and signedIn is false, or an error arrives, both flags clear so the dialog
    // closes or can be retried. If signedIn is still true with no error, the flag stays set.
    LaunchedEffect(logoutStarted.value, loggingOut, logoutError, uiState.signedIn) {
        if (logoutStarted.value && !loggingOut) {
            if (!uiState.signedIn || logoutError != null) {
                logoutStarted.value = false
                showLogoutConfirm = false
            }
        }
    }

    // 退出需二次确认
    if (showLogoutConfirm) {
        // While a logout is in progress, the confirm button is disabled and dismissing is ignored,
        // so a second logout cannot start.
        AppConfirmDialog(
            title = stringResource(R.string.settings_logout),
            message = stringResource(R.string.settings_logout_confirm),
            confirmLabel = stringResource(if (logoutInProgress) R.string.settings_logging_out else R.string.settings_logout),
            isDestructive = true,
            confirmEnabled = !logoutInProgress,
            onConfirm = { confirmLogout(logoutInProgress, onLogout, logoutStarted) },
            onDismiss = { if (!logoutInProgress) showLogoutConfirm = false },
        )
    }

    // 更新对话框：发现新版本时弹出，用户可选择立即下载安装或稍后再说。
    val available = uiState.availableUpdate
    // Needs both the view-model flag and a non-null update, because the title and notes come from
    // the update.
    if (uiState.showUpdateDialog && available != null) {
        AppConfirmDialog(
            title = stringResource(R.string.update_banner_available, available.versionName),
            message = updateConfirmMessage(available.notes, UiCopy.from(context)),
            confirmLabel = stringResource(R.string.update_action),
            dismissLabel = stringResource(R.string.update_later),
            scrollableMessage = true,
            onConfirm = {
                viewModel.dismissUpdateDialog()
                try {
                    // The dialog is dismissed before starting. A failure to start the install
                    // service is logged and pushed into UpdateSession as a readable error, so the
                    // status shown in the body reflects it.
                    UpdateInstallService.start(context, available)
                } catch (e: Exception) {
                    AppLog.e("Settings", "开始更新失败", e)
                    UpdateSession.failed(humanizeUpdateError(e, UiCopy.from(context)))
                }
            },
            onDismiss = viewModel::dismissUpdateDialog,
        )
    }

    // 取消下载前确认
    if (showCancelDownload.value) {
        // Shown from handleUpdateAction through the showCancelDownload flag. Only the confirm path
        // calls cancelUpdateDownload.
        AppConfirmDialog(
            title = stringResource(R.string.copy_cancel_download),
            message = stringResource(R.string.copy_the_downloaded_part_will_be_discarded_yo),
            confirmLabel = stringResource(R.string.copy_cancel_download_2),
            dismissLabel = stringResource(R.string.copy_keep_downloading),
            isDestructive = true,
            onConfirm = { cancelUpdateDownload(context, showCancelDownload) },
            onDismiss = { showCancelDownload.value = false },
        )
    }

    // This is a three-state flag: true edits the day time, false edits the night time, and null
    // hides the picker.
    val isDay = dayNightPicker.value
    if (isDay != null) {
        // Stored values are minutes of day and are split into hour and minute for the picker; for
        // example, 1260 opens at 21:00.
        val initMin = if (isDay) appearanceState.value.dayMinute else appearanceState.value.nightMinute
        AppClockTimePicker(
            initMin / 60,
            initMin % 60,
            { dayNightPicker.value = null },
            { h, m -> saveDayNightTime(isDay, scope, appearanceState, appearanceSheet, dayNightPicker, context, h, m) },
        )
    }

    // Opens at the stored day-start boundary; for example, minuteOfDay 90 opens at 1:30.
    if (dayStartPicker.value) {
        AppClockTimePicker(
            dayStart.minuteOfDay / 60,
            dayStart.minuteOfDay % 60,
            { dayStartPicker.value = false },
            { h, m -> saveDayStartTime(scope, dayStartPicker, context, h, m) },
        )
    }

    // The first callback goes to membership through openMembership, and the second only hides the
    // dialog.
    if (showPaywall.value) {
        MembershipPaywallDialog(
            { openMembership(navController, showPaywall) },
            { showPaywall.value = false },
        )
    }

    // 反馈 / 修改密码对话框
    if (uiState.showFeedback) {
        // errorMessage and clearMessage are shared with the change-password dialog and the body,
        // so an error shown here comes from the same view-model field.
        FeedbackDialog(
            uiState.feedbackNote,
            uiState.feedbackKind,
            uiState.feedbackShots,
            uiState.sendingFeedback,
            uiState.errorMessage,
            viewModel::onFeedbackKind,
            viewModel::onFeedbackNoteChange,
            viewModel::addFeedbackUris,
            viewModel::removeFeedbackShot,
            viewModel::submitFeedback,
            viewModel::dismissFeedback,
            viewModel::clearMessage,
        )
    }

    // Field edits and submission all go through the view model, so the dialog itself keeps no
    // password state.
    if (uiState.showChangePassword) {
        ChangePasswordDialog(
            uiState.currentPassword,
            uiState.newPassword,
            uiState.confirmPassword,
            uiState.changingPassword,
            uiState.errorMessage,
            viewModel::onCurrentPasswordChange,
            viewModel::onNewPasswordChange,
            viewModel::onConfirmPasswordChange,
            viewModel::submitChangePassword,
            viewModel::dismissChangePassword,
            viewModel::clearMessage,
        )
    }

    // 语言选择弹窗
    if (languageSheet.value) {
        // The picked language is handled by pickLanguage together with the current language and
        // the sheet flag, so that helper decides whether and when to close the sheet.
        LanguageSheet(
            language,
            systemLanguage,
            { pickLanguage(language, context, languageSheet, it) },
            { languageSheet.value = false },
        )
    }
}
