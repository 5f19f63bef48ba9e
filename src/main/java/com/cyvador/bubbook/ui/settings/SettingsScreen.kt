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
import com.cyvador.bubbook.data.datastore.AppFontId
import com.cyvador.bubbook.data.datastore.resolveActiveFont
import com.cyvador.bubbook.data.fonts.FontCatalog
import com.cyvador.bubbook.data.fonts.FontDownloadRepository
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import android.content.ActivityNotFoundException
import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.datastore.AppLanguage
import com.cyvador.bubbook.data.datastore.FontStep
import com.cyvador.bubbook.data.datastore.StatsReferenceMetric
import com.cyvador.bubbook.data.update.ApkInstaller
import com.cyvador.bubbook.data.update.UpdateNotifier
import com.cyvador.bubbook.data.update.UpdateStatus
import com.cyvador.bubbook.ui.i18n.AppLanguageEffects
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.data.datastore.formatAppearanceMinute
import com.cyvador.bubbook.data.export.ExportScope
import com.cyvador.bubbook.data.payment.ChannelFeatures
import com.cyvador.bubbook.ui.components.AppOverlayToast
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.FieldChevron
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.PaperLineIcon
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.components.sketch.PaperStackRow
import com.cyvador.bubbook.ui.components.sketch.PaperTrailing
import com.cyvador.bubbook.ui.components.sketch.SketchSwitch
import com.cyvador.bubbook.ui.components.sketch.Stamp
import com.cyvador.bubbook.ui.components.sketch.StampTone
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTabs
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.navigation.Routes
import com.cyvador.bubbook.ui.theme.AppRadius
import com.cyvador.bubbook.ui.theme.LucideIcons
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import com.cyvador.bubbook.ui.components.sketch.SketchSheet
import androidx.compose.material3.Icon
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.em
import com.cyvador.bubbook.ui.components.sketch.paperRule
import android.net.Uri
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.cyvador.bubbook.ui.components.sketch.CirclePick
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.WobbleShape
import com.cyvador.bubbook.ui.record.LineInput
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import com.cyvador.bubbook.ui.components.sketch.SketchButton
import com.cyvador.bubbook.ui.components.sketch.SketchButtonVariant
import com.cyvador.bubbook.ui.components.sketch.SketchDialogWindow
import com.cyvador.bubbook.ui.components.sketch.SketchEyebrow
import com.cyvador.bubbook.ui.components.sketch.SketchNoteSurface
import androidx.compose.ui.graphics.vector.ImageVector
import com.cyvador.bubbook.ui.theme.TerminalMono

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
        if (babyIdForSettings == null) null else {
        val cfgFlow = remember(babyIdForSettings) {
            StatsReferenceStore.observe(context, babyIdForSettings)
        }
        // The initial null means that, until the first emission, the reference dialog is not
        // composed and SettingsBody receives null for the enabled flag.
        cfgFlow.collectAsStateWithLifecycle(initialValue = null).value
        }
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
        val intent = ExportShare.createShareIntent(activity, path)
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
            { on -> setAppearanceOption(scope, context, on) },
            { on -> setLiveTimerEnabled(scope, context, on) },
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
            confirmText = stringResource(if (logoutInProgress) R.string.settings_logging_out else R.string.settings_logout),
            confirmIsDanger = true,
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
            confirmText = stringResource(R.string.update_action),
            dismissText = stringResource(R.string.update_later),
            scrollMessage = true,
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
            confirmText = stringResource(R.string.copy_cancel_download_2),
            dismissText = stringResource(R.string.copy_keep_downloading),
            confirmIsDanger = true,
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

/** 字体入口显示的字体名：按会员与下载状态推算真实生效的字体（同 Theme 的 resolveActiveFont）。 */
@Composable
private fun rememberActiveFontName(fontId: AppFontId, isMember: Boolean): String {
    val context = LocalContext.current
    val repository = remember(context) { FontDownloadRepository(context) }
    val cacheVersion = FontDownloadRepository.cacheChanges.collectAsStateWithLifecycle().value
    val downloaded = remember(repository, fontId, cacheVersion) { repository.isDownloaded(fontId) }
    // Called only for languages that use sketch text, which is Theme's isChinese.
    return when (val active = resolveActiveFont(fontId, isMember, isChinese = true, isDownloaded = downloaded)) {
        AppFontId.WenKai -> stringResource(R.string.font_name_wenkai)
        AppFontId.System -> stringResource(R.string.font_name_system)
        else -> remember(context, active) {
            FontCatalog.load(context).fonts.first { it.id == active.storedValue }.name
        }
    }
}

/*
 * These private helpers back the settings screen: they flip Compose MutableState flags that show
 * or hide dialogs and pickers, and they turn clicks and picker results into coroutine writes
 * launched on a scope the caller passes in. Every state object is owned by the caller and only
 * read or written here, so the caller's composition sees each change on its next recomposition.
 * The update handler reads the current UpdateStatus and chooses among showing a dialog, starting
 * the install service, opening a system page or checking again. observeSettingsLifecycle must be called from
 * inside a DisposableEffect, because it returns that effect's dispose result.
 */
// State readers and writers for the settings screen's switches and dialogs,
// plus the click and result handlers that run those changes.

private fun readSwitch3(showAboutDialog: MutableState<Boolean>): Boolean = showAboutDialog.value

/**
 * Sets the cancel-download dialog flag; handleUpdateAction and cancelUpdateDownload pass it here.
 */
private fun setShowCancelDownload(showCancelDownload: MutableState<Boolean>, n: Boolean) {
    showCancelDownload.value = n
}

private fun readSwitch6(showAvatarPicker: MutableState<Boolean>): Boolean = showAvatarPicker.value

private fun setShowPaywall(showPaywall: MutableState<Boolean>, n: Boolean) { showPaywall.value = n }

private fun writeSwitch10(showYearPicker: MutableState<Boolean>, n: Boolean) { showYearPicker.value = n }

private fun readSwitch9(showYearPicker: MutableState<Boolean>): Boolean = showYearPicker.value

private fun readSwitch12(showReminderPicker: MutableState<Boolean>): Boolean = showReminderPicker.value

private fun setLogoutStarted(logoutStarted: MutableState<Boolean>, flag: Boolean) { logoutStarted.value = flag }

private fun readSwitch16(showLanguagePicker: MutableState<Boolean?>): Boolean? = showLanguagePicker.value

private fun readSwitch19(showQuietPicker: MutableState<Boolean>): Boolean = showQuietPicker.value

private fun setDayStartPicker(dayStartPicker: MutableState<Boolean>, b: Boolean) { dayStartPicker.value = b }

private fun readSwitch22(showQuietPicker: MutableState<Boolean>): Boolean = showQuietPicker.value

private fun setAppearanceSheet(appearanceSheet: MutableState<Boolean>, b: Boolean) { appearanceSheet.value = b }

private fun readSwitch25(showQuietPicker: MutableState<Boolean>): Boolean = showQuietPicker.value

private fun setLanguageSheet(languageSheet: MutableState<Boolean>, b: Boolean) { languageSheet.value = b }

private fun readSwitch33(showQuietPicker: MutableState<Boolean>): Boolean = showQuietPicker.value

private fun writeSwitch34(showQuietPicker: MutableState<Boolean>, b: Boolean) { showQuietPicker.value = b }

private fun setReferenceEnabled(
    scope: CoroutineScope,
    context: Context,
    baby: BabyEntity,
    on: Boolean,
) {
    // The flag write runs in the caller's scope, so the click returns at once and the write stops
    // if that scope is cancelled.
    scope.launch { setStatsReferenceEnabled(context, baby, on) }
}

private fun setReferenceMetric(
    scope: CoroutineScope,
    context: Context,
    baby: BabyEntity,
    metric: StatsReferenceMetric,
    update: (IntRange?) -> IntRange?,
) {
    scope.launch { applyStatsRange(context, baby, metric, update) }
}

private fun readSharedFile(sharedFile: MutableState<File?>): File? = sharedFile.value

private fun onShareResult(
    vm: SettingsViewModel,
    sharedFile: MutableState<File?>,
    @Suppress("UNUSED_PARAMETER") result: ActivityResult,
) {
    // The file must be read before the state is cleared below. Swapping these two lines would
    // always hand null to onShareFinished.
    vm.onShareFinished(sharedFile.value)
    sharedFile.value = null
}

private fun observeSettingsLifecycle(
    lifecycleOwner: LifecycleOwner,
    vm: SettingsViewModel,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Refreshes on every ON_RESUME, including each return from another activity, so values changed
    // elsewhere show up again.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) vm.refresh()
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose pairs with addObserver above. Without it, refresh would
    // keep firing after the screen leaves composition.
    return scope.onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

private fun pickAppearanceMode(
    scope: CoroutineScope,
    appearanceSheet: MutableState<Boolean>,
    context: Context,
    mode: AppearanceMode,
) {
    // The picker flag is cleared right away, before the appearance write has finished.
    setAppearanceSheet(appearanceSheet, false)
    scope.launch { setAppearanceAndRefresh(context, mode) }
}

private fun pickFontStep(
    scope: CoroutineScope,
    context: Context,
    step: FontStep,
) {
    scope.launch { applyFontStep(context, step) }
}

private fun setLiveTimerEnabled(
    scope: CoroutineScope,
    context: Context,
    checked: Boolean,
) {
    scope.launch { applyTimerEnabled(context, checked) }
}

private fun setBabyReferenceEnabled(
    id: UUID?,
    scope: CoroutineScope,
    context: Context,
    checked: Boolean,
) {
    // With a null id the switch does nothing: no coroutine is launched and no state changes.
    if (id != null) {
        scope.launch { applyBabyStatsEnabled(context, id, checked) }
    }
}

private fun setAppearanceOption(
    scope: CoroutineScope,
    context: Context,
    checked: Boolean,
) {
    scope.launch { applyReduceMotion(context, checked) }
}

private fun handleUpdateAction(
    context: Context,
    vm: SettingsViewModel,
    status: State<UpdateStatus>,
    showCancelDownload: MutableState<Boolean>,
) {
    // The status is read once, so the branch test and the smart-cast fields such as release and
    // confirmIntent come from the same value.
    val current = status.value
    // Downloading reopens the dialog and Installing ignores the click. AwaitingPermission installs
    // if allowed and otherwise opens the unknown-sources settings. ReadyToInstall shows the
    // confirm page, and any other status starts a new check.
    when (current) {
        is UpdateStatus.Downloading -> setShowCancelDownload(showCancelDownload, true)
        is UpdateStatus.AwaitingPermission -> try {
            if (ApkInstaller.canInstall(context)) {
                UpdateInstallService.start(context, current.release)
            } else {
                ApkInstaller.openUnknownSourcesSettings(context)
            }
        } catch (_: ActivityNotFoundException) {
            // Used when the install service or settings activity cannot be found: the release page
            // is tried next, and only if that also fails is the failure reported.
            try {
                ApkInstaller.openInstallPage(context, current.release.pageUrl)
            } catch (_: ActivityNotFoundException) {
                vm.reportOpenReleaseFailed()
            }
        }
        is UpdateStatus.Installing -> Unit
        is UpdateStatus.ReadyToInstall -> {
            // 先撤下更新通知，再拉起安装确认页
            UpdateNotifier.cancel(context)
            // confirmLaunched is stored only after launchConfirm returns. Any exception instead
            // marks the session failed with a readable message in the current UI language.
            try {
                ApkInstaller.launchConfirm(context, current.confirmIntent)
                // 记录确认页已拉起
                UpdateSession.set(current.copy(launched = true))
            } catch (tw: Exception) {
                AppLog.e("Settings", "拉起安装确认失败", tw)
                UpdateSession.failed(humanizeUpdateError(tw, UiCopy.from(context)))
            }
        }
        else -> vm.checkUpdate()
    }
}

private fun confirmLogout(
    alreadyActive: Boolean,
    onLogout: () -> Unit,
    logoutStarted: MutableState<Boolean>,
) {
    // 已在进行中则忽略点击
    if (alreadyActive) return
    // The started flag is set before the logout callback runs.
    setLogoutStarted(logoutStarted, true)
    onLogout()
}

private fun cancelUpdateDownload(
    context: Context,
    showCancelDownload: MutableState<Boolean>,
) {
    setShowCancelDownload(showCancelDownload, false)
    UpdateInstallService.cancel(context)
}

private fun saveDayNightTime(
    isDay: Boolean,
    scope: CoroutineScope,
    config: State<AppearanceChoice>,
    appearanceSheet: MutableState<Boolean>,
    dayNightPicker: MutableState<Boolean?>,
    context: Context,
    h: Int,
    m: Int,
) {
    // Converts the picked time to minutes since midnight, so 22:30 becomes 22*60+30 = 1350.
    val v = h * 60 + m
    // When isDay is true the new value replaces the day minute and the saved night minute is kept;
    // otherwise the saved day minute is kept and the new value becomes the night minute.
    val d = if (isDay) v else config.value.dayMinute
    val n = if (isDay) config.value.nightMinute else v
    // An empty range is never saved. With a day minute of 420, picking 07:00 as night gives 420 ==
    // 420, so the appearance sheet opens again and nothing is written. The day/night picker is
    // closed in both branches.
    if (d != n) {
        setAppearanceSheet(appearanceSheet, false)
        dayNightPicker.value = null
        scope.launch { applyAppearanceWindow(context, d, n) }
    } else {
        setAppearanceSheet(appearanceSheet, true)
        dayNightPicker.value = null
    }
}

private fun saveDayStartTime(
    scope: CoroutineScope,
    dayStartPicker: MutableState<Boolean>,
    context: Context,
    h: Int,
    m: Int,
) {
    // The picker closes first, and the hour and minute are saved in the background.
    setDayStartPicker(dayStartPicker, false)
    scope.launch { applyStatsDayStart(context, h, m) }
}

private fun openMembership(
    navController: NavHostController,
    showPaywall: MutableState<Boolean>,
) {
    // The picker is dismissed before navigating to the membership route.
    setShowPaywall(showPaywall, false)
    navController.navigate("membership")
}

private fun pickLanguage(
    current: AppLanguage,
    context: Context,
    languageSheet: MutableState<Boolean>,
    picked: AppLanguage,
) {
    setLanguageSheet(languageSheet, false)
    // Picking the language already in use only closes the picker. The language is applied only
    // when it differs.
    if (picked != current) AppLanguageEffects.apply(context, picked)
}

/*
 * Renders the whole settings page as one stateless composable: every value shown comes from the
 * parameters, and every tap is forwarded to a callback on `actions`, so this code changes no state
 * itself. Inside a full-screen box, a scrolling column stacks the page bar, optional error and
 * info banners, and five sections: account, baby, device and display, export, and help. Rows for
 * the baby section are disabled when no baby is current, and several rows appear only when a
 * nullable parameter is set. A toast drawn last in the outer box sits above the scrolling content.
 */
/*
 * 设置页主体：账户、宝宝、设备与显示、导出、帮助各分区。
 */
@Composable
fun SettingsBody(
    uiState: SettingsUiState,
    appearance: AppearanceChoice,
    followSystem: Boolean,
    themeIndex: Int,
    lockTimerEnabled: Boolean,
    language: AppLanguage,
    updateStatus: UpdateStatus,
    isPremium: Boolean,
    versionName: String,
    actions: SettingsActions,
    /** 是否存在未分享的导出缓存。 */
    hasUnsavedExport: Boolean = false,
    /** 统计日的起算点。 */
    dayStart: StatsDayStart = StatsDayStart(StatsDayMode.Midnight, 0),
    /** 匿名安装量统计开关。 */
    telemetryEnabled: Boolean = true,
    /** 统计参照开关；null 时不显示该行。 */
    statsReferenceEnabled: Boolean? = null,
    /** 字体行的当前值；null 时不显示该行。 */
    fontReadout: String? = null,
) {
    // All colours on this page come from this palette, read once per composition from the
    // composition local, so a theme change recomposes the whole body.
    val scheme = LocalAppPalette.current
    // The outer `Box` exists so that the toast at its end can overlay the column.
    // `navigationBarsPadding` is applied here, outside the scroll, so the content never scrolls
    // under the system navigation bar.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(scheme.bg)
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The padding modifiers come after `verticalScroll`, so they belong to the scrolled
        // content. The 24dp bottom gap therefore appears only after the last row, once the user
        // has scrolled to the end.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            // The back action and its test tag are fixed here; only the `onBack` callback varies.
            PageBar(
                title = stringResource(R.string.settings_title),
                nav = PageNav.Back,
                onNav = actions.onBack,
                navTestTag = "action_back",
            )
            // 改密/反馈/更新弹窗打开时不显示错误条。
            // 消息条整块可点，点按即关闭。
            if (!uiState.showChangePassword && !uiState.showFeedback && !uiState.showUpdateDialog) {
                // The error banner is shown only when `errorMessage` is non-null and none of the
                // three dialogs is open, since the check above gates it. The whole banner is
                // clickable and calls `onClearMessage`. Its extra 4dp bottom padding sits inside
                // the background, so it is 4dp taller than the info banner.
                uiState.errorMessage?.let {
                    Text(
                        text = it,
                        color = scheme.danger,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(AppRadius.sm))
                            .background(scheme.surface)
                            .appClickable(onClick = actions.onClearMessage)
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                            .padding(bottom = 4.dp),
                    )
                    // The spacer is emitted inside the `let`, so no gap is left when there is no
                    // message.
                    Spacer(Modifier.height(8.dp))
                }
            }
            // 成功消息用 ok 色，点击同样关闭。
            uiState.infoMessage?.let {
                // Unlike the error banner, the info banner ignores the dialog flags and shows
                // whenever `infoMessage` is non-null. When both messages are set, the error
                // appears above the info, and one tap on either calls the same `onClearMessage`.
                Text(
                    text = it,
                    color = scheme.ok,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(AppRadius.sm))
                        .background(scheme.surface)
                        .appClickable(onClick = actions.onClearMessage)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                )
                Spacer(Modifier.height(8.dp))
            }

            // This account header alone uses the Indigo tone and a smaller 8dp top padding. Later
            // headers add a 28dp spacer and 18dp padding.
            TapeLabel(
                stringResource(R.string.settings_section_account),
                tone = TapeTone.Indigo,
                modifier = Modifier.padding(top = 8.dp, bottom = 6.dp),
            )
            // Signed in, this column shows email, membership, change password, logout and delete
            // account. Signed out, it shows only membership and the login link.
            Column(modifier = Modifier.fillMaxWidth()) {
                if (uiState.signedIn) {
                    // A signed-in user with a null email shows a dash instead of an empty row.
                    AccountEmailReadonly(uiState.accountEmail ?: "—")
                }
                // The membership row is always enabled. Its subtitle picks the signed-in-free text
                // only when `signedIn` is true and `isPremium` is false. A premium user, or anyone
                // signed out, gets the general subtitle.
                AccountActionRow(
                    icon = LucideIcons.Crown,
                    title = stringResource(R.string.membership_title),
                    subtitle = stringResource(
                        if (uiState.signedIn && !isPremium)
                            R.string.membership_settings_sub_signed_in_free
                        else
                            R.string.membership_settings_sub
                    ),
                    enabled = true,
                    onClick = { actions.onNavigate("membership") },
                    status = "action_open_membership",
                    trailing = when {
                        // The `when` checks premium first, so the stamp shows even if `signedIn`
                        // is false. A signed-in free user gets a chevron, and a signed-out user
                        // gets no trailing slot.
                        isPremium -> {
                            { Stamp(stringResource(R.string.membership_badge), tone = StampTone.Sage) }
                        }
                        // The double braces are needed: the outer braces are the `when` branch,
                        // and the inner lambda is the composable passed as `trailing`.
                        uiState.signedIn -> { { FieldChevron() } }
                        else -> null
                    },
                )
                // The login link is a muted text action under the membership row and navigates to
                // the `"auth"` route.
                if (!uiState.signedIn) {
                    TextAction(
                        text = stringResource(R.string.account_existing_login),
                        onClick = { actions.onNavigate("auth") },
                        tone = TextTone.Muted,
                        testTag = "action_open_login",
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
                if (uiState.signedIn) {
                    // Change password is disabled while `changingPassword` is true, so the dialog
                    // cannot be reopened while a change is in progress.
                    AccountActionRow(
                        icon = LucideIcons.KeyRound,
                        title = stringResource(R.string.settings_change_password),
                        subtitle = stringResource(R.string.copy_verify_the_current_password_then_set_a_n),
                        enabled = !uiState.changingPassword,
                        onClick = actions.onOpenChangePassword,
                        status = "action_change_password",
                    )
                }
                // Logout calls its callback directly from the row. There is no confirmation step
                // in this composable.
                if (uiState.signedIn) {
                    PaperRow(
                        title = stringResource(R.string.settings_logout),
                        testTag = "action_logout",
                        leading = { PaperLineIcon(LucideIcons.LogOut, tint = scheme.danger) },
                        danger = true,
                        onClick = actions.onLogout,
                    )
                }
                // Delete account only navigates to its own route; the deletion happens elsewhere.
                if (uiState.signedIn) {
                    PaperRow(
                        title = stringResource(R.string.settings_delete_account),
                        testTag = "action_delete_account",
                        subtitle = stringResource(R.string.settings_delete_account_sub),
                        leading = { PaperLineIcon(LucideIcons.UserX, tint = scheme.danger) },
                        danger = true,
                        onClick = { actions.onNavigate("delete-account") },
                    )
                }
            }

            // 宝宝相关入口：没有当前宝宝时置灰。
            Spacer(Modifier.height(28.dp))
            // Whether a baby is current is judged by `currentBabyName` alone, not by
            // `currentBaby`. The family row below relies on both being set together.
            val hasBaby = uiState.currentBabyName != null
            // The "need a baby" text is resolved once and reused as the subtitle of every disabled
            // row in this section.
            val needBaby = stringResource(R.string.settings_need_baby)
            // The current baby's name is passed as the header's `action` text, so the header shows
            // which baby these settings apply to.
            TapeLabel(
                stringResource(R.string.settings_section_baby),
                modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
                aside = uiState.currentBabyName,
            )
            Column(modifier = Modifier.fillMaxWidth()) {
                // The click handler reads `currentBaby` and throws `IllegalArgumentException` if
                // it is null. The row is enabled only when a name exists, so this enforces the
                // rule that a name implies a current baby. The route is built from the baby's id
                // as a string.
                AccountActionRow(
                    icon = LucideIcons.Users,
                    title = stringResource(R.string.baby_family_together),
                    subtitle = if (hasBaby) stringResource(R.string.settings_family_sub) else needBaby,
                    enabled = hasBaby,
                    onClick = {
                        val baby = uiState.currentBaby
                            ?: throw IllegalArgumentException("有宝宝名却没有当前宝宝")
                        actions.onNavigate(Routes.babyMembers(baby.id.toString()))
                    },
                    status = "action_open_family",
                    readout = uiState.memberCount?.let {
                        // With a null `memberCount`, `let` yields null and no badge is shown. With
                        // a value such as 4, the format string receives 4.
                        stringResource(R.string.settings_family_count, it)
                    },
                    // 有待审加入申请时，右侧显示待审印戳和箭头。
                    trailing = if (uiState.pendingJoinCount > 0) {
                        {
                            // This trailing slot exists only when `pendingJoinCount` is above
                            // zero. For example, with 2 pending requests a coral stamp formatted
                            // with 2 is followed by a chevron. With 0, the trailing slot is null.
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Stamp(
                                    stringResource(
                                        R.string.members_pending_badge,
                                        uiState.pendingJoinCount,
                                    ),
                                    tone = StampTone.Coral,
                                )
                                FieldChevron()
                            }
                        }
                    } else null,
                )
                // The custom-records row follows the same pattern: enabled only with a current
                // baby, and showing `needBaby` as its subtitle otherwise.
                AccountActionRow(
                    icon = LucideIcons.PencilRuler,
                    title = stringResource(R.string.settings_custom_records),
                    subtitle = if (hasBaby) stringResource(R.string.settings_custom_records_sub) else needBaby,
                    enabled = hasBaby,
                    onClick = { actions.onNavigate("custom-types") },
                    status = "action_open_custom_types",
                )
                // The record-types row navigates to `"record-types"` and has no badge.
                AccountActionRow(
                    icon = LucideIcons.LayoutGrid,
                    title = stringResource(R.string.record_types_title),
                    subtitle = if (hasBaby) stringResource(R.string.settings_record_types_sub) else needBaby,
                    enabled = hasBaby,
                    onClick = { actions.onNavigate("record-types") },
                    status = "action_open_record_types",
                )
                // The trash badge appears only when `trashCount` is non-null. A count of zero
                // still produces a badge.
                AccountActionRow(
                    icon = LucideIcons.Trash2,
                    title = stringResource(R.string.trash_title),
                    subtitle = if (hasBaby) stringResource(R.string.settings_trash_sub) else needBaby,
                    enabled = hasBaby,
                    onClick = { actions.onNavigate("trash") },
                    status = "action_open_trash",
                    readout = uiState.trashCount?.let { stringResource(R.string.settings_trash_count, it) },
                )
                // The reminders badge is formatted from `remindersOn` and is omitted when that
                // value is null.
                AccountActionRow(
                    icon = LucideIcons.Bell,
                    title = stringResource(R.string.settings_reminders),
                    subtitle = if (hasBaby) stringResource(R.string.settings_reminders_sub) else needBaby,
                    enabled = hasBaby,
                    onClick = { actions.onNavigate("reminders") },
                    status = "action_open_reminders",
                    readout = uiState.remindersOn?.let {
                        stringResource(R.string.settings_reminders_on, it)
                    },
                )
            }

            // ---- 设备与显示 ----
            Spacer(Modifier.height(28.dp))
            // The device header shows the display hint as its `action` text, in Mustard tone.
            TapeLabel(
                stringResource(R.string.settings_section_device),
                modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
                aside = stringResource(R.string.settings_display_hint),
                tone = TapeTone.Mustard,
            )
            Column(modifier = Modifier.fillMaxWidth()) {
                // Appearance mode and the day and night minutes come from `appearance`, but the
                // palette index and the follow-system flag are separate parameters. The three
                // callbacks are passed through unchanged.
                AppearanceSection(
                    mode = appearance.mode,
                    dayStart = appearance.dayMinute,
                    nightStart = appearance.nightMinute,
                    nowMinute = themeIndex,
                    sameTime = followSystem,
                    onMode = actions.onAppearanceMode,
                    onPickDay = actions.onPickDay,
                    onPickNight = actions.onPickNight,
                )
                // 统计日起算点：整点午夜显示「午夜」，否则显示具体时刻。
                val dayStartReadout =
                    if (dayStart.mode == StatsDayMode.Clock && dayStart.minuteOfDay != 0)
                        // Only `Clock` mode with a non-zero minute shows a time. For example,
                        // `Clock` at 390 is formatted by `formatAppearanceMinute(390)`. `Clock` at
                        // 0, and `Midnight` mode whatever its minute, both show the midnight text.
                        formatAppearanceMinute(dayStart.minuteOfDay)
                    else stringResource(R.string.stats_day_start_midnight)
                PaperRow(
                    title = stringResource(R.string.settings_day_start),
                    testTag = "row_stats_day_start",
                    leading = { PaperLineIcon(LucideIcons.Clock3) },
                    trailing = { PaperTrailing(dayStartReadout) },
                    onClick = actions.onPickDayStart,
                )
                // 应用语言：跟随系统，或显示所选语言的原生名。
                val languageReadout =
                    if (language == AppLanguage.System)
                        // `System` shows the localized follow-system label. Any other language
                        // shows its `nativeName`, which is not localized.
                        stringResource(R.string.settings_language_system)
                    else language.nativeName
                PaperRow(
                    title = stringResource(R.string.settings_language),
                    testTag = "row_language",
                    leading = { PaperLineIcon(LucideIcons.Languages) },
                    trailing = { PaperTrailing(languageReadout) },
                    onClick = actions.onOpenLanguage,
                )
                // 字体入口：fontReadout 为 null 时不显示。
                fontReadout?.let { font ->
                    PaperRow(
                        title = stringResource(R.string.settings_font),
                        testTag = "row_font",
                        leading = { PaperLineIcon(LucideIcons.Type) },
                        trailing = { PaperTrailing(font) },
                        onClick = { actions.onNavigate("font-picker") },
                    )
                }
                // 字号分段
                PaperStackRow(
                    title = stringResource(R.string.settings_font_size),
                    testTag = "row_font_size",
                    leading = { PaperLineIcon(LucideIcons.TextCursorInput) },
                    content = {
                        val steps = listOf(
                            stringResource(R.string.settings_font_standard),
                            stringResource(R.string.settings_font_medium),
                            stringResource(R.string.settings_font_large),
                            stringResource(R.string.settings_font_larger),
                        )
                        TapeTabs(
                            options = steps,
                            selectedIndex = when (appearance.fontStep) {
                                // The four `FontStep` values map to tab indices 0 to 3. The tab
                                // order must match the order of the `steps` list above.
                                FontStep.Standard -> 0
                                FontStep.Medium -> 1
                                FontStep.Large -> 2
                                FontStep.Larger -> 3
                            },
                            onSelect = remember(actions) {
                                {
                                    // `remember(actions)` keeps the same lambda across
                                    // recompositions until `actions` changes. The index is mapped
                                    // back to a `FontStep`, and any index outside 0 to 3 throws,
                                    // so the tab count must stay at four.
                                    actions.onFontStep(
                                        when (it) {
                                            0 -> FontStep.Standard
                                            1 -> FontStep.Medium
                                            2 -> FontStep.Large
                                            3 -> FontStep.Larger
                                            else -> throw IllegalStateException("字号分段越界: $it")
                                        }
                                    )
                                }
                            },
                            optionTestTag = {
                                when (it) {
                                    // Each tab gets a fixed test tag by index, using the same 0 to
                                    // 3 range and the same out-of-range throw as `onSelect`.
                                    0 -> "action_font_standard"
                                    1 -> "action_font_medium"
                                    2 -> "action_font_large"
                                    3 -> "action_font_larger"
                                    else -> throw IllegalStateException("字号分段越界: $it")
                                }
                            },
                        )
                    },
                )
                // The row has no `onClick`, so only the switch toggles reduce motion. Its state is
                // read from `appearance`, not from a separate parameter.
                PaperRow(
                    title = stringResource(R.string.settings_reduce_motion),
                    testTag = "row_reduce_motion",
                    leading = { PaperLineIcon(LucideIcons.Accessibility) },
                    subtitle = stringResource(R.string.settings_reduce_motion_sub),
                    trailing = {
                        SketchSwitch(
                            checked = appearance.reduceMotion,
                            onCheckedChange = actions.onReduceMotion,
                            testTag = "action_reduce_motion_toggle",
                        )
                    },
                )
                // The lock-timer switch works like reduce motion, but its state comes from the
                // `lockTimerEnabled` parameter.
                PaperRow(
                    title = stringResource(R.string.settings_lock_timer),
                    testTag = "row_lock_timer",
                    leading = { PaperLineIcon(LucideIcons.Lock) },
                    subtitle = stringResource(R.string.settings_lock_timer_sub),
                    trailing = {
                        SketchSwitch(
                            checked = lockTimerEnabled,
                            onCheckedChange = actions.onLockTimer,
                            testTag = "action_lock_timer_toggle",
                        )
                    },
                )
                // The row appears only when `statsReferenceEnabled` is non-null. The switch
                // toggles the setting through `onStatsReference`, while tapping elsewhere on the
                // row calls `onOpenStatsReference`.
                statsReferenceEnabled?.let { on ->
                    PaperRow(
                        title = stringResource(R.string.stats_ref_settings_row),
                        testTag = "row_stats_reference",
                        leading = { PaperLineIcon(LucideIcons.EyeOff) },
                        trailing = {
                            SketchSwitch(
                                checked = on,
                                onCheckedChange = actions.onStatsReference,
                                testTag = "action_settings_stats_reference",
                            )
                        },
                        onClick = actions.onOpenStatsReference,
                    )
                }
                // The trailing text is formatted from `overlayOn` when it is non-null. Otherwise
                // null is passed to `PaperTrailing`. Tapping the row navigates to
                // `"overlay-settings"`.
                PaperRow(
                    title = stringResource(R.string.settings_overlay),
                    testTag = "action_open_overlay_settings",
                    leading = { PaperLineIcon(LucideIcons.Accessibility) },
                    subtitle = stringResource(R.string.settings_overlay_hint),
                    trailing = {
                        PaperTrailing(
                            uiState.overlayOn?.let {
                                stringResource(R.string.settings_overlay_on, it)
                            }
                        )
                    },
                    onClick = { actions.onNavigate("overlay-settings") },
                )
            }

            // The export section follows the same spacer-plus-header spacing as the sections
            // above, in Blush tone.
            Spacer(Modifier.height(28.dp))
            TapeLabel(
                stringResource(R.string.settings_section_export),
                modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
                tone = TapeTone.Blush,
            )
            // The hint is plain text outside the row column, indented 4dp on each side.
            Text(
                text = stringResource(R.string.settings_export_hint),
                color = scheme.ink3,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 10.dp),
            )
            Column(modifier = Modifier.fillMaxWidth()) {
                // Exporting the current baby needs both no export in progress and a non-null baby
                // name. For example, with `exporting` false and no baby, the row is disabled and
                // shows the no-baby subtitle.
                ExportRow(
                    icon = LucideIcons.Download,
                    title = uiState.currentBabyName?.let {
                        // The title is formatted with the baby's name when there is one, and falls
                        // back to the generic title otherwise.
                        stringResource(R.string.settings_export_named, it)
                    } ?: stringResource(R.string.settings_export_current),
                    subtitle = if (uiState.currentBabyName != null) stringResource(R.string.settings_export_current_sub)
                        else stringResource(R.string.settings_export_current_none),
                    enabled = !uiState.exporting && uiState.currentBabyName != null,
                    onClick = { actions.onExport(ExportScope.CURRENT) },
                    tag = "row_export_current",
                )
                // Exporting everything is blocked only while an export is running; it does not
                // need a current baby.
                ExportRow(
                    icon = LucideIcons.Archive,
                    title = stringResource(R.string.settings_export_all),
                    subtitle = stringResource(R.string.settings_export_all_sub),
                    enabled = !uiState.exporting,
                    onClick = { actions.onExport(ExportScope.ALL) },
                    tag = "row_export_all",
                )
                // 有未分享的导出缓存时给出提示。
                if (hasUnsavedExport) {
                    // The note is purely informational with no click. Its test tag lets tests
                    // check for it.
                    Text(
                        text = stringResource(R.string.settings_export_dirty),
                        color = scheme.chipSelectedText,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp)
                            .clip(RoundedCornerShape(AppRadius.sm))
                            .background(scheme.accentSoft)
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                            .testTag("note_export_local"),
                    )
                }
                // The import row is always enabled, even while `exporting` is true.
                ExportRow(
                    icon = LucideIcons.ScrollText,
                    title = stringResource(R.string.settings_piyo_import),
                    subtitle = stringResource(R.string.settings_piyo_import_sub),
                    enabled = true,
                    onClick = actions.onImportPiyo,
                    tag = "row_import_piyo",
                )
            }
            // While exporting, a small spinner and label appear below the export rows, after a
            // 16dp gap.
            if (uiState.exporting) {
                Spacer(Modifier.height(16.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = scheme.accent,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        stringResource(R.string.settings_exporting),
                        color = scheme.ink2,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // The help section has the same spacing as the other sections, in Sage tone.
            Spacer(Modifier.height(28.dp))
            TapeLabel(
                stringResource(R.string.settings_section_help),
                modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
                tone = TapeTone.Sage,
            )
            Column(modifier = Modifier.fillMaxWidth()) {
                // Feedback is disabled while `sendingFeedback` is true, so the dialog cannot be
                // reopened during a send.
                AccountActionRow(
                    icon = LucideIcons.MessageSquareWarning,
                    title = stringResource(R.string.settings_feedback),
                    subtitle = stringResource(R.string.settings_feedback_sub),
                    enabled = !uiState.sendingFeedback,
                    onClick = actions.onOpenFeedback,
                    status = "action_feedback",
                )
                // 仅在渠道允许自更新时显示检查更新入口。
                if (ChannelFeatures.selfUpdateEnabled) {
                    // This row is shown only when `ChannelFeatures.selfUpdateEnabled` is true;
                    // otherwise the update entry does not appear.
                    AccountActionRow(
                        icon = LucideIcons.RefreshCw,
                        title = stringResource(R.string.settings_check_update),
                        subtitle = when {
                            // The subtitle follows a fixed priority: download-phase statuses
                            // first, then `checkingUpdate`, then an available update, then
                            // "latest". For a download, a percent of 42 shows "42%", and a null
                            // percent shows the version name instead.
                            updateStatus is UpdateStatus.Downloading -> {
                                val percent = updateStatus.percent
                                val progress = if (percent == null) updateStatus.versionName
                                    else "${percent}%"
                                stringResource(R.string.settings_update_downloading, progress)
                            }
                            // While waiting for install permission, the subtitle asks the user to
                            // allow installing unknown apps.
                            updateStatus is UpdateStatus.AwaitingPermission ->
                                stringResource(R.string.copy_allow_installing_unknown_apps)
                            // While installing, the subtitle is formatted with the version being
                            // installed, and the row is disabled.
                            updateStatus is UpdateStatus.Installing ->
                                stringResource(R.string.settings_update_installing, updateStatus.versionName)
                            updateStatus is UpdateStatus.ReadyToInstall ->
                                stringResource(R.string.notif_update_ready)
                            // `checkingUpdate` only decides the subtitle when `updateStatus` is
                            // none of the four cases above.
                            uiState.checkingUpdate ->
                                stringResource(R.string.copy_checking)
                            // `availableUpdate` is read without a null-safe call because the
                            // condition of this branch has just checked it is non-null.
                            uiState.availableUpdate != null ->
                                stringResource(R.string.update_banner_available, uiState.availableUpdate.versionName)
                            else -> stringResource(R.string.settings_update_latest)
                        },
                        // 检查中或安装中不可点。
                        enabled = !uiState.checkingUpdate && updateStatus !is UpdateStatus.Installing,
                        onClick = actions.onUpdateClick,
                        status = "action_check_update",
                        trailing = when {
                            // The trailing action prefers install over update: `ReadyToInstall`
                            // wins even when `availableUpdate` is also set. With neither, there is
                            // no trailing text.
                            updateStatus is UpdateStatus.ReadyToInstall -> {
                                { Text(stringResource(R.string.update_install), color = scheme.accent,
                                    fontSize = 14.sp, fontWeight = FontWeight.Medium) }
                            }
                            uiState.availableUpdate != null -> {
                                { Text(stringResource(R.string.update_action), color = scheme.accent,
                                    fontSize = 14.sp, fontWeight = FontWeight.Medium) }
                            }
                            else -> null
                        },
                    )
                }
                // The about row shows `versionName` as its badge and is always enabled.
                AccountActionRow(
                    icon = LucideIcons.BookOpen,
                    title = stringResource(R.string.about_title),
                    subtitle = stringResource(R.string.settings_about_sub),
                    enabled = true,
                    onClick = { actions.onNavigate("about") },
                    status = "action_open_about",
                    readout = versionName,
                )
                // Privacy and terms both use `Routes.legal`, with the keys `"privacy"` and
                // `"terms"` respectively.
                AccountActionRow(
                    icon = LucideIcons.ScrollText,
                    title = stringResource(R.string.settings_privacy),
                    subtitle = stringResource(R.string.settings_privacy_sub),
                    enabled = true,
                    onClick = { actions.onNavigate(Routes.legal("privacy")) },
                    status = "action_open_privacy",
                )
                AccountActionRow(
                    icon = LucideIcons.ScrollText,
                    title = stringResource(R.string.legal_terms_title),
                    subtitle = stringResource(R.string.settings_terms_sub),
                    enabled = true,
                    onClick = { actions.onNavigate(Routes.legal("terms")) },
                    status = "action_settings_terms",
                )
                // Telemetry changes only through the switch, since the row has no `onClick`.
                // Unlike the other switches, it is given no test tag.
                PaperRow(
                    title = stringResource(R.string.settings_install_telemetry),
                    testTag = "row_install_telemetry",
                    leading = { PaperLineIcon(LucideIcons.Vote) },
                    subtitle = stringResource(R.string.settings_install_telemetry_sub),
                    trailing = {
                        SketchSwitch(
                            checked = telemetryEnabled,
                            onCheckedChange = { actions.onInstallTelemetry(it) },
                            testTag = "action_install_telemetry_toggle",
                        )
                    },
                )
            }

        }
        // 全局浮层 toast。
        AppOverlayToast(uiState.toastMessage, tag = "toast_check_update")
    }
}

/*
 * Shows a language picker: a sheet whose body offers a "follow system" option above a divider,
 * then a scrollable list of the selectable languages. Rows only report taps through onSelect, and
 * the caller holds the chosen language and passes it back in as selected.
 */
@Composable
private fun LanguageSheet(
    selected: AppLanguage,
    systemResolved: AppLanguage,
    onSelect: (AppLanguage) -> Unit,
    onDismiss: () -> Unit,
) {
    // Visibility is fixed at true, so the sheet shows while the caller keeps it in composition and
    // closes through onDismiss.
    SketchSheet(
        visible = true,
        onDismissRequest = onDismiss,
        testTag = "sheet_language",
        title = stringResource(R.string.settings_language),
    ) {
        LanguageSheetBody(selected, systemResolved, onSelect)
    }
}

/**
 * As a ColumnScope extension, this body must be called inside column content, such as the sheet's
 * content slot.
 */
@Composable
fun ColumnScope.LanguageSheetBody(
    selected: AppLanguage,
    systemResolved: AppLanguage,
    onSelect: (AppLanguage) -> Unit,
) {
    val palette = LocalAppPalette.current
    // The subtitle always names the resolved system language, but the detail repeats that name
    // only when that language does not use sketch text.
    LanguageOptionRow(
        label = stringResource(R.string.settings_language_system),
        text =
            stringResource(R.string.settings_language_system_current, systemResolved.nativeName),
        highlight = systemResolved.nativeName.takeUnless { systemResolved.usesSketchText },
        selected = selected == AppLanguage.System,
        ruled = false,
        testTag = "action_language_${AppLanguage.System.testTagKey}",
        onClick = remember(onSelect) { { onSelect(AppLanguage.System) } },
    )
    // Divider between the system option and the list of languages.
    Box(
        modifier = Modifier.fillMaxWidth().height(1.5.dp).background(palette.line),
    )
    // Capped at 420dp and scrollable so a long list fits the sheet, while the system row and
    // divider stay fixed above it.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
    ) {
        // Each row's click lambda is remembered per onSelect and language, so it is rebuilt only
        // when either changes.
        AppLanguage.selectable.forEach { language ->
            LanguageOptionRow(
                label = language.nativeName,
                systemFont = language.usesSketchText,
                text = null,
                selected = selected == language,
                ruled = true,
                testTag = "action_language_${language.testTagKey}",
                onClick = remember(onSelect, language) { { onSelect(language) } },
            )
        }
    }
}

/*
 * Draws one tappable settings option as a full-width row, with a label, an optional smaller second
 * line and a check icon on the right when it is selected. The caller owns the selection state and
 * passes it in; the row only reports taps through onClick. The selected state also sets the bold
 * label, the check icon and the accessibility selected flag.
 */
// A selectable option row: a label, an optional secondary text with a highlighted run,
// and a check mark when selected.
@Composable
private fun LanguageOptionRow(
    label: String,
    systemFont: Boolean = true,
    text: String?,
    highlight: String? = null,
    selected: Boolean,
    ruled: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    // The palette is read once and supplies the ink colours, the rule line colour and the accent
    // colour for the check icon.
    val p = LocalAppPalette.current
    // Padding comes last in the chain, so the touch target and the optional paper rule cover the
    // full row including its vertical padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .let { if (ruled) it.paperRule(color = p.line) else it }
            .appClickable(
                pressScale = 0.98f,
                onClick = onClick,
            )
            .semantics { this.selected = selected }
            .testTag(testTag)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The weight lets the text column take all width left after the icon, so the check mark
        // stays at the end edge.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(
                text = label,
                color = p.ink,
                fontSize = 16.sp,
                fontFamily = if (systemFont) null else FontFamily.Default,
                fontWeight = if (selected) FontWeight.SemiBold else null,
                lineHeight = 1.3.em,
            )
            if (text != null) {
                val annotated = buildAnnotatedString {
                    if (highlight != null && highlight.isNotEmpty()) {
                        // Only the first occurrence is styled; for example, text "Use English"
                        // with highlight "English" gives index 4, so "Use " stays plain, "English"
                        // is styled and the remainder is empty.
                        val index = text.indexOf(highlight)
                        if (index >= 0) {
                            append(text.substring(0, index))
                            withStyle(SpanStyle(fontFamily = FontFamily.Default)) { append(highlight) }
                            append(text.substring(index + highlight.length))
                        } else {
                            // A highlight that is not found leaves the whole text unstyled rather
                            // than failing.
                            append(text)
                        }
                    } else {
                        append(text)
                    }
                }
                Text(
                    text = annotated,
                    modifier = Modifier.padding(top = 2.dp),
                    color = p.ink2,
                    fontSize = 13.sp,
                    lineHeight = 1.35.em,
                )
            }
        }
        // The icon has no content description because the selected semantics set above already
        // conveys the state.
        if (selected) {
            Icon(
                imageVector = LucideIcons.Check,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = p.accent,
            )
        }
    }
}

/*
 * Shows the feedback form as a sketch sheet and passes the caller's state and callbacks into
 * FeedbackSheetBody. It also holds the two photo-picker launchers, whose results are forwarded to
 * onAddShots.
 */
@Composable
fun FeedbackDialog(
    note: String,
    kind: String?,
    shots: List<File>,
    sending: Boolean,
    errorMessage: String?,
    onKind: (String) -> Unit,
    onNoteChange: (String) -> Unit,
    onAddShots: (List<Uri>) -> Unit,
    onRemoveShot: (File) -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
    onClearError: () -> Unit,
) {
    // At most three screenshots can be attached.
    val remaining = 3 - shots.size
    // Used when exactly one screenshot slot is left; a null result, as when nothing is picked, is
    // ignored.
    val pickOne = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) onAddShots(listOf(uri))
    }
    // The multiple picker needs a limit of at least two.
    val pickMany = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(remaining.coerceAtLeast(2))
    ) { uris ->
        if (uris.isNotEmpty()) onAddShots(uris)
    }
    // The sheet is always asked to be open, so it is shown whenever this composable is in the
    // composition.
    SketchSheet(
        visible = true,
        onDismissRequest = {
            if (!sending) {
                // Closing by the sheet's own dismiss is ignored while a submission is in progress.
                onDismiss()
            }
        },
        testTag = "dialog_feedback",
        title = stringResource(R.string.settings_feedback),
    ) {
        // The picker depends on the free slots: two shots attached gives remaining 1 and the
        // single picker, while none attached gives the multiple picker with a limit of 3.
        FeedbackSheetBody(
            note = note,
            kind = kind,
            shots = shots,
            sending = sending,
            error = errorMessage,
            onKind = onKind,
            onNoteChange = onNoteChange,
            onRemoveShot = onRemoveShot,
            onAddPhoto = {
                val req = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                if (remaining == 1) pickOne.launch(req) else pickMany.launch(req)
            },
            onSubmit = onSubmit,
            onDismiss = onDismiss,
        )
    }
}

/*
 * Renders the stateless body of a feedback sheet, and the caller owns every value. The caller
 * passes in the chosen kind, the note, the attached photo files, the sending flag and any error
 * text, and it receives each user action through a callback. The upper part scrolls and holds the
 * kind picker, the note field, the photo strip and the error. The hint and the action row sit
 * after that scroll area, so they stay visible however long the note grows. While `sending` is
 * true, the note field, the photo add and remove controls and the send button are disabled.
 */
// Body of the feedback sheet: kind picker, note field, photo strip and the cancel and send actions.
@Composable
fun ColumnScope.FeedbackSheetBody(
    note: String,
    kind: String?,
    shots: List<File>,
    sending: Boolean,
    error: String?,
    onKind: (String) -> Unit,
    onNoteChange: (String) -> Unit,
    onRemoveShot: (File) -> Unit,
    onAddPhoto: () -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = LocalAppPalette.current
    // Up to three photos can be attached.
    val remaining = 3 - shots.size
    // The scroll state is remembered, so the scroll position survives recomposition as the note
    // text changes.
    val scroll = rememberScrollState()
    // With `weight(1f, fill = false)` the column takes at most the space left in the parent column
    // and may be shorter. `heightIn` also caps it at 520dp, and `verticalScroll` lets content past
    // that cap scroll while the hint and buttons below keep their place.
    Column(
        modifier =
            Modifier
                .weight(1f, fill = false)
                .heightIn(max = 520.dp)
                .verticalScroll(scroll),
    ) {
        Text(
            text = stringResource(R.string.copy_includes_account_email_device_and_recent),
            color = palette.ink3,
            fontSize = 13.sp,
            lineHeight = 1.5.em,
        )
        // The kind values are plain keys, "problem" and "suggestion". The value passed to `onKind`
        // is one of these, and each maps to a label and a test tag.
        val kinds = listOf("problem", "suggestion")
        LinedField(label = stringResource(R.string.feedback_what)) {
            // `kind` may be null, which leaves no option chosen. The send button stays disabled
            // until a choice is made.
            CirclePick(
                options = kinds,
                selected = kind,
                onSelect = { it?.let(onKind) },
                label = { k -> stringResource(if (k == "problem") R.string.feedback_kind_problem else R.string.feedback_kind_suggestion) },
                optionTestTag = { k -> if (k == "problem") "action_feedback_kind_problem" else "action_feedback_kind_suggestion" },
            )
        }
        LinedField(label = stringResource(R.string.feedback_say), stacked = true, labelNote = stringResource(R.string.action_optional)) {
            // The note field is multi-line. It is disabled during sending, so the text cannot
            // change while it is being submitted.
            LineInput(
                value = note,
                onValueChange = onNoteChange,
                placeholder = stringResource(R.string.copy_optional_what_happened),
                testTag = "field_feedback_note",
                singleLine = false,
                enabled = !sending,
            )
        }
        LinedField(
            label = stringResource(R.string.feedback_pics),
            stacked = true,
            labelNote = " " + stringResource(R.string.feedback_pics_note),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One 64dp thumbnail is drawn for each attached file. The remove callback gets
                // that exact `File`, so the caller decides which entry to drop.
                for (f in shots) {
                    Box(Modifier.size(64.dp), contentAlignment = Alignment.TopStart) {
                        // The shape is remembered for each thumbnail's position in the
                        // composition, so it is built once rather than on every recomposition.
                        val shot = remember { WobbleShape(6.dp, seed = 31) }
                        // Coil loads the file as the image model. `Crop` fills the square
                        // thumbnail, and the clip and border share the same shape so their
                        // outlines match.
                        AsyncImage(
                            model = f,
                            contentDescription = stringResource(R.string.feedback_photo_thumb),
                            modifier =
                                Modifier
                                    .matchParentSize()
                                    .clip(shot)
                                    .border(1.5.dp, palette.ink, shot)
                                    .testTag("field_feedback_photo"),
                            contentScale = ContentScale.Crop,
                        )
                        // This small circular button sits on the thumbnail's top-right corner, and
                        // it becomes unclickable while sending.
                        Box(
                            Modifier
                                .align(Alignment.TopEnd)
                                .size(24.dp)
                                .background(palette.surface, CircleShape)
                                .border(1.2.dp, palette.ink, CircleShape)
                                .appClickable(enabled = !sending, onClick = { onRemoveShot(f) })
                                .testTag("action_feedback_photo_remove"),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                LucideIcons.X,
                                contentDescription = stringResource(R.string.action_remove_photo),
                                modifier = Modifier.size(14.dp),
                                tint = palette.ink,
                            )
                        }
                    }
                }
                // The add slot is shown only while fewer than three photos are attached. For
                // example, with 2 shots `remaining` is 1 and the slot shows; with 3 it is 0 and
                // the slot is hidden. Any count above three also hides it.
                if (remaining > 0) {
                    // This uses a different seed from the thumbnails' shape (32 versus 31), and it
                    // is also remembered once.
                    val slot = remember { WobbleShape(6.dp, seed = 32) }
                    // The empty slot has only a border in the lighter ink, so it looks unlike a
                    // filled thumbnail. Tapping it calls `onAddPhoto` unless a send is in
                    // progress.
                    Box(
                        modifier =
                            Modifier
                                .size(64.dp)
                                .border(1.5.dp, palette.ink3, slot)
                                .appClickable(enabled = !sending, onClick = onAddPhoto)
                                .testTag("action_feedback_photo_add"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            LucideIcons.Plus,
                            contentDescription = stringResource(R.string.feedback_add_photos),
                            modifier = Modifier.size(22.dp),
                            tint = palette.ink2,
                        )
                    }
                }
            }
        }
        // The error shows as the last item inside the scroll area, so long content can push it
        // below the visible part until the user scrolls.
        if (error != null) {
            Text(text = error, color = palette.danger, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp))
        }
    }
    // The hint shows whenever the note is empty or only whitespace. For example, a note of "   "
    // counts as blank, so the hint shows and send stays disabled.
    if (note.isBlank()) {
        Text(
            text = stringResource(R.string.feedback_need_note),
            color = palette.ink3,
            fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp).testTag("note_feedback_need"),
        )
    }
    // The actions are packed to the end of the row with 18dp between them.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cancel is only dimmed to half opacity while sending; its enabled state does not change
        // here.
        TextAction(
            stringResource(R.string.feedback_cancel),
            onDismiss,
            modifier = Modifier.alpha(if (sending) 0.5f else 1f),
            testTag = "action_feedback_cancel",
        )
        // Send needs three things at once: no send in progress, a chosen kind and a non-blank
        // note. For example, with kind "problem" and note "crash" it is enabled until `sending`
        // turns true. At that point the label switches to the sending text and the button is
        // disabled.
        SketchPrimaryButton(
            text = stringResource(if (sending) R.string.feedback_sending else R.string.feedback_send),
            onClick = onSubmit,
            enabled = !sending && kind != null && note.isNotBlank(),
            testTag = "action_feedback_send",
        )
    }
}

/*
 * Renders the change-password dialog, the labelled password input it uses three times, and a
 * read-only account email row. The dialog keeps no state of its own: the caller supplies the three
 * field values, the busy flag and the error message, and receives edits and actions through
 * callbacks. While the busy flag is set, inputs and buttons are disabled, dismissal is ignored and
 * the keyboard's Done action does not submit. PasswordLine attaches a FocusRequester to the input
 * so that tapping the label focuses it.
 */
/**
 * Hoisted password dialog: every edit goes out through a callback and returns as a new value on
 * the next recomposition. The caller decides what onSubmit validates and when changing or
 * errorMessage change.
 */
@Composable
private fun ChangePasswordDialog(
    currentPassword: String,
    newPassword: String,
    confirmPassword: String,
    changing: Boolean,
    errorMessage: String?,
    onCurrentPasswordChange: (String) -> Unit,
    onNewPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
    onClearError: () -> Unit,
) {
    val p = LocalAppPalette.current
    // Dismissing is ignored while the change request is running.
    val dismiss = remember(changing, onDismiss) {
        { if (!changing) onDismiss() }
    }
    // The guarded dismiss lambda is remembered with changing and onDismiss as keys, so it is
    // rebuilt whenever the flag flips. A lambda kept from before the request started would still
    // close the dialog mid-request.
    SketchDialogWindow(onDismissRequest = dismiss) {
        SketchNoteSurface {
            Box(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp)) {
                    SketchEyebrow(stringResource(R.string.settings_change_password).lowercase())
                    Spacer(modifier = Modifier.height(18.dp))
                    // Each field forwards its new text and then calls onClearError, so an error
                    // from the last submit disappears as soon as the user edits any of the three
                    // fields.
                    PasswordLine(
                        label = stringResource(R.string.password_current),
                        value = currentPassword,
                        enabled = !changing,
                        testTag = "password_current_input",
                        imeAction = ImeAction.Next,
                        onValueChange = {
                            onCurrentPasswordChange(it)
                            onClearError()
                        },
                    )
                    PasswordLine(
                        label = stringResource(R.string.password_new),
                        value = newPassword,
                        enabled = !changing,
                        testTag = "password_new_input",
                        imeAction = ImeAction.Next,
                        onValueChange = {
                            onNewPasswordChange(it)
                            onClearError()
                        },
                    )
                    // Only the last field uses Done, and its IME action submits the form. It
                    // checks the same busy flag as the confirm button, so the keyboard cannot
                    // start a second request.
                    PasswordLine(
                        label = stringResource(R.string.password_confirm),
                        value = confirmPassword,
                        enabled = !changing,
                        testTag = "password_confirm_input",
                        imeAction = ImeAction.Done,
                        onImeAction = { if (!changing) onSubmit() },
                        onValueChange = {
                            onConfirmPasswordChange(it)
                            onClearError()
                        },
                    )
                    // A null, empty or whitespace-only message renders nothing. Once this check
                    // passes, errorMessage is known to be non-null, which is why it can be passed
                    // to Text directly.
                    if (!errorMessage.isNullOrBlank()) {
                        Text(
                            text = errorMessage,
                            color = p.danger,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(top = 10.dp),
                        )
                    }
                    Spacer(modifier = Modifier.height(18.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Cancel calls onDismiss directly rather than the guarded lambda. It is
                        // disabled while changing, so it cannot close the dialog during a request
                        // either.
                        SketchButton(
                            label = stringResource(R.string.action_cancel),
                            enabled = !changing,
                            variant = SketchButtonVariant.Link,
                            testTag = "settings_change_password_cancel",
                            onClick = onDismiss,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // While changing, the label switches to the processing text and the button
                        // stays disabled, so a repeated tap cannot submit twice.
                        SketchButton(
                            label = stringResource(
                                if (changing) R.string.copy_working else R.string.common_ok,
                            ),
                            enabled = !changing,
                            variant = SketchButtonVariant.Primary,
                            compact = true,
                            testTag = "settings_change_password_confirm",
                            onClick = onSubmit,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Masked single-line input inside a lined field. The label gets its own test tag, built by adding
 * a suffix to testTag: "password_new_input" becomes "password_new_input_label".
 */
@Composable
fun PasswordLine(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    testTag: String,
    imeAction: ImeAction,
    enabled: Boolean,
    onImeAction: (() -> Unit)? = null,
) {
    // The FocusRequester is remembered so that the instance attached through focusRequester stays
    // the same across recompositions. The label-tap lambda is keyed on enabled, so a disabled
    // field ignores label taps.
    val focusRequester = remember { FocusRequester() }
    // Tapping the label moves focus into the input when it is enabled.
    val requestFocus = remember(enabled) {
        { if (enabled) focusRequester.requestFocus() }
    }
    LinedField(label = label, onLabelClick = requestFocus, labelClickTag = "${testTag}_label") {
        // Value, enabled state and IME settings pass straight through. onImeAction defaults to
        // null, so only callers that supply it react to the keyboard action.
        LineInput(
            value = value,
            onValueChange = onValueChange,
            placeholder = "",
            testTag = testTag,
            singleLine = true,
            modifier = Modifier.focusRequester(focusRequester),
            isPassword = true,
            enabled = enabled,
            imeAction = imeAction,
            onDone = onImeAction,
        )
    }
}

/**
 * Shows the account email as a label–value row with an empty trailing slot, so there is nothing in
 * the row to act on.
 */
@Composable
private fun AccountEmailReadonly(email: String) {
    PaperRow(
        title = stringResource(R.string.auth_email),
        testTag = "row_account_email",
        subtitle = email,
        trailing = {},
    )
}

/*
 * Two private composables map settings-row arguments onto PaperRow, so the rows differ only in
 * their title badge and trailing slot. Both read the palette once for the icon tint and tie
 * enabled to three things together: ink versus ink3 tint, dimmed, and a null onClick, so a
 * disabled row cannot be tapped.
 */
/** 账号 / 数据页的一行：角标标记 + 衬线标题 + 等宽注释 + 末尾操作/只读值。 */
@Composable
private fun AccountActionRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    enabled: Boolean,
    onClick: () -> Unit,
    marked: Boolean = false,
    status: String,
    readout: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val palette = LocalAppPalette.current
    PaperRow(
        title = title,
        testTag = status,
        subtitle = subtitle,
        leading = {
            PaperLineIcon(
                icon = icon,
                tint = if (enabled) palette.ink else palette.ink3,
            )
        },
        afterTitle = if (marked) {
            {
                // When marked is true, a small monospace bullet becomes the title badge; otherwise
                // the badge slot gets null.
                Text(
                    text = "•",
                    fontFamily = TerminalMono,
                    fontSize = 12.sp,
                    color = LocalAppPalette.current.ink2,
                    maxLines = 1,
                )
            }
        } else {
            null
        },
        trailing = if (!enabled) {
            // A disabled row shows no trailing content at all, even when readout or trailing were
            // given.
            null
        } else {
            // An explicit trailing composable takes precedence; only without one does readout,
            // which may be null, go to PaperTrailing.
            trailing ?: { PaperTrailing(readout) }
        },
        enabled = enabled,
        disabled = !enabled,
        onClick = if (enabled) onClick else null,
    )
}

/** 数据页的导出行：同 [AccountActionRow]，但整行可点 + 行尾一枚"›"。 */
@Composable
private fun ExportRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    tag: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val palette = LocalAppPalette.current
    PaperRow(
        title = title,
        testTag = tag,
        subtitle = subtitle,
        leading = {
            PaperLineIcon(
                icon = icon,
                tint = if (enabled) palette.ink else palette.ink3,
            )
        },
        trailing = if (enabled) {
            {
                // The chevron appears only on enabled rows, marking the whole row as tappable; a
                // disabled export row ends with nothing.
                Text(
                    text = "›",
                    fontFamily = TerminalMono,
                    fontSize = 18.sp,
                    lineHeight = 20.sp,
                    color = LocalAppPalette.current.ink2,
                    maxLines = 1,
                )
            }
        } else {
            null
        },
        enabled = enabled,
        disabled = !enabled,
        onClick = if (enabled) onClick else null,
    )
}
