/*
 * These private helpers back the settings screen: they flip Compose MutableState flags that show
 * or hide dialogs and pickers, and they turn clicks and picker results into coroutine writes
 * launched on a scope the caller passes in. Every state object is owned by the caller and only
 * read or written here, so the caller's composition sees each change on its next recomposition.
 * The update handler reads the current UpdateStatus and chooses among showing a dialog, starting
 * the install service, opening a system page or checking again. observeResume must be called from
 * inside a DisposableEffect, because it returns that effect's dispose result.
 */
package com.cyvador.bubbook.ui.settings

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
import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.datastore.AppLanguage
import com.cyvador.bubbook.data.datastore.AppearanceMode
import com.cyvador.bubbook.data.datastore.FontStep
import com.cyvador.bubbook.data.datastore.StatsReferenceMetric
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.update.ApkInstaller
import com.cyvador.bubbook.data.update.UpdateInstallService
import com.cyvador.bubbook.data.update.UpdateNotifier
import com.cyvador.bubbook.data.update.UpdateSession
import com.cyvador.bubbook.data.update.UpdateStatus
import com.cyvador.bubbook.data.update.humanizeUpdateError
import com.cyvador.bubbook.ui.i18n.AppLanguageEffects
import com.cyvador.bubbook.ui.i18n.UiCopy
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State readers and writers for the settings screen's switches and dialogs,
// plus the click and result handlers that run those changes.

private fun readSwitch3(showAboutDialog: MutableState<Boolean>): Boolean = showAboutDialog.value

/**
 * Sets whichever Boolean state it is given. onUpdateAction passes the changelog flag here, and
 * onCancelDownload passes the reminder-picker flag.
 */
private fun writeSwitch4(showChangelogDialog: MutableState<Boolean>, n: Boolean) {
    showChangelogDialog.value = n
}

private fun readSwitch6(showAvatarPicker: MutableState<Boolean>): Boolean = showAvatarPicker.value

private fun writeSwitch7(showMembershipPicker: MutableState<Boolean>, n: Boolean) { showMembershipPicker.value = n }

private fun writeSwitch10(showYearPicker: MutableState<Boolean>, n: Boolean) { showYearPicker.value = n }

private fun readSwitch9(showYearPicker: MutableState<Boolean>): Boolean = showYearPicker.value

private fun readSwitch12(showReminderPicker: MutableState<Boolean>): Boolean = showReminderPicker.value

private fun writeSwitch13(showReminderPicker: MutableState<Boolean>, flag: Boolean) { showReminderPicker.value = flag }

private fun readSwitch16(showLanguagePicker: MutableState<Boolean?>): Boolean? = showLanguagePicker.value

private fun readSwitch19(showQuietPicker: MutableState<Boolean>): Boolean = showQuietPicker.value

private fun writeSwitch20(showQuietPicker: MutableState<Boolean>, b: Boolean) { showQuietPicker.value = b }

private fun readSwitch22(showQuietPicker: MutableState<Boolean>): Boolean = showQuietPicker.value

private fun writeSwitch23(showQuietPicker: MutableState<Boolean>, b: Boolean) { showQuietPicker.value = b }

private fun readSwitch25(showQuietPicker: MutableState<Boolean>): Boolean = showQuietPicker.value

private fun writeSwitch26(showQuietPicker: MutableState<Boolean>, b: Boolean) { showQuietPicker.value = b }

private fun readSwitch33(showQuietPicker: MutableState<Boolean>): Boolean = showQuietPicker.value

private fun writeSwitch34(showQuietPicker: MutableState<Boolean>, b: Boolean) { showQuietPicker.value = b }

private fun onBabyToggle(
    scope: CoroutineScope,
    context: Context,
    baby: BabyEntity,
    on: Boolean,
) {
    // The flag write runs in the caller's scope, so the click returns at once and the write stops
    // if that scope is cancelled.
    scope.launch { updateBabyFlag(context, baby, on) }
}

private fun onMetricRange(
    scope: CoroutineScope,
    context: Context,
    baby: BabyEntity,
    metric: StatsReferenceMetric,
    update: (BabyEntity) -> BabyEntity,
) {
    scope.launch { updateMetricRange(context, baby, metric, update) }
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

private fun observeResume(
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

private fun onAppearanceChanged(
    scope: CoroutineScope,
    showQuietPicker: MutableState<Boolean>,
    context: Context,
    mode: AppearanceMode,
) {
    // The picker flag is cleared right away, before the appearance write has finished.
    writeSwitch23(showQuietPicker, false)
    scope.launch { applyAppearance(context, mode) }
}

private fun onFontStep(
    scope: CoroutineScope,
    context: Context,
    step: FontStep,
) {
    scope.launch { applyFontStep(context, step) }
}

private fun onSwitch21(
    scope: CoroutineScope,
    context: Context,
    checked: Boolean,
) {
    scope.launch { applyToggle21(context, checked) }
}

private fun onUuidSwitch(
    id: UUID?,
    scope: CoroutineScope,
    context: Context,
    checked: Boolean,
) {
    // With a null id the switch does nothing: no coroutine is launched and no state changes.
    if (id != null) {
        scope.launch { applyUuidToggle(context, id, checked) }
    }
}

private fun onSwitch22(
    scope: CoroutineScope,
    context: Context,
    checked: Boolean,
) {
    scope.launch { applyToggle22(context, checked) }
}

private fun onUpdateAction(
    context: Context,
    vm: SettingsViewModel,
    status: State<UpdateStatus>,
    showChangelogDialog: MutableState<Boolean>,
) {
    // The status is read once, so the branch test and the smart-cast fields such as release and
    // confirmIntent come from the same value.
    val current = updateStatusOf(status)
    // Downloading reopens the dialog and Installing ignores the click. AwaitingPermission installs
    // if allowed and otherwise opens the unknown-sources settings. ReadyToInstall shows the
    // confirm page, and any other status starts a new check.
    when (current) {
        is UpdateStatus.Downloading -> writeSwitch4(showChangelogDialog, true)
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

private fun onSomething(
    alreadyActive: Boolean,
    timePicker: () -> Unit,
    showReminderPicker: MutableState<Boolean>,
) {
    // 已在进行中则忽略点击
    if (alreadyActive) return
    // The picker flag is set before the time picker callback runs.
    writeSwitch13(showReminderPicker, true)
    timePicker()
}

private fun onCancelDownload(
    context: Context,
    showReminderPicker: MutableState<Boolean>,
) {
    writeSwitch4(showReminderPicker, false)
    UpdateInstallService.cancel(context)
}

private fun onTimeChanged(
    start: Boolean,
    scope: CoroutineScope,
    config: State<AppearanceChoice>,
    changed: MutableState<Boolean>,
    error: MutableState<Boolean?>,
    context: Context,
    h: Int,
    m: Int,
) {
    // Converts the picked time to minutes since midnight, so 22:30 becomes 22*60+30 = 1350.
    val v = h * 60 + m
    // When start is true the new value replaces the day minute and the saved night minute is kept;
    // otherwise the saved day minute is kept and the new value becomes the night minute.
    val d = if (start) v else appearanceChoiceOf(config).dayMinute
    val n = if (start) appearanceChoiceOf(config).nightMinute else v
    // An empty range is never saved. With a day minute of 420, picking 07:00 as night gives 420 ==
    // 420, so the flag is set true and nothing is written. The error state is cleared in both
    // branches.
    if (d != n) {
        writeSwitch23(changed, false)
        setFlag17(error, null)
        scope.launch { applyQuietRange(context, d, n) }
    } else {
        writeSwitch23(changed, true)
        setFlag17(error, null)
    }
}

private fun onQuietTime(
    scope: CoroutineScope,
    changed: MutableState<Boolean>,
    context: Context,
    h: Int,
    m: Int,
) {
    // The picker closes first, and the hour and minute are saved in the background.
    writeSwitch20(changed, false)
    scope.launch { applyQuietTime(context, h, m) }
}

private fun onMembership(
    navController: NavHostController,
    showMembershipPicker: MutableState<Boolean>,
) {
    // The picker is dismissed before navigating to the membership route.
    writeSwitch7(showMembershipPicker, false)
    navController.navigate("membership")
}

private fun onLanguagePicked(
    current: AppLanguage,
    context: Context,
    showLanguagePicker: MutableState<Boolean>,
    picked: AppLanguage,
) {
    writeSwitch26(showLanguagePicker, false)
    // Picking the language already in use only closes the picker. The language is applied only
    // when it differs.
    if (picked != current) AppLanguageEffects.apply(context, picked)
}
