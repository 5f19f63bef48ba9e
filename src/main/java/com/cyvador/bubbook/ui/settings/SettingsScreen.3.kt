/*
 * Renders the whole settings page as one stateless composable: every value shown comes from the
 * parameters, and every tap is forwarded to a callback on `actions`, so this code changes no state
 * itself. Inside a full-screen box, a scrolling column stacks the page bar, optional error and
 * info banners, and five sections: account, baby, device and display, export, and help. Rows for
 * the baby section are disabled when no baby is current, and several rows appear only when a
 * nullable parameter is set. A toast drawn last in the outer box sits above the scrolling content.
 */
package com.cyvador.bubbook.ui.settings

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.AppLanguage
import com.cyvador.bubbook.data.datastore.AppearanceChoice
import com.cyvador.bubbook.data.datastore.FontStep
import com.cyvador.bubbook.data.datastore.StatsDayMode
import com.cyvador.bubbook.data.datastore.StatsDayStart
import com.cyvador.bubbook.data.datastore.formatAppearanceMinute
import com.cyvador.bubbook.data.export.ExportScope
import com.cyvador.bubbook.data.payment.ChannelFeatures
import com.cyvador.bubbook.data.update.UpdateStatus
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
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons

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
                navTag = "action_back",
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
                    tag = "action_open_membership",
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
                        tag = "action_open_login",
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
                        tag = "action_change_password",
                    )
                }
                // Logout calls its callback directly from the row. There is no confirmation step
                // in this composable.
                if (uiState.signedIn) {
                    PaperRow(
                        title = stringResource(R.string.settings_logout),
                        tag = "action_logout",
                        leading = { PaperLineIcon(LucideIcons.LogOut, tint = scheme.danger) },
                        danger = true,
                        onClick = actions.onLogout,
                    )
                }
                // Delete account only navigates to its own route; the deletion happens elsewhere.
                if (uiState.signedIn) {
                    PaperRow(
                        title = stringResource(R.string.settings_delete_account),
                        tag = "action_delete_account",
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
                action = uiState.currentBabyName,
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
                    tag = "action_open_family",
                    badge = uiState.memberCount?.let {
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
                    tag = "action_open_custom_types",
                )
                // The record-types row navigates to `"record-types"` and has no badge.
                AccountActionRow(
                    icon = LucideIcons.LayoutGrid,
                    title = stringResource(R.string.record_types_title),
                    subtitle = if (hasBaby) stringResource(R.string.settings_record_types_sub) else needBaby,
                    enabled = hasBaby,
                    onClick = { actions.onNavigate("record-types") },
                    tag = "action_open_record_types",
                )
                // The trash badge appears only when `trashCount` is non-null. A count of zero
                // still produces a badge.
                AccountActionRow(
                    icon = LucideIcons.Trash2,
                    title = stringResource(R.string.trash_title),
                    subtitle = if (hasBaby) stringResource(R.string.settings_trash_sub) else needBaby,
                    enabled = hasBaby,
                    onClick = { actions.onNavigate("trash") },
                    tag = "action_open_trash",
                    badge = uiState.trashCount?.let { stringResource(R.string.settings_trash_count, it) },
                )
                // The reminders badge is formatted from `remindersOn` and is omitted when that
                // value is null.
                AccountActionRow(
                    icon = LucideIcons.Bell,
                    title = stringResource(R.string.settings_reminders),
                    subtitle = if (hasBaby) stringResource(R.string.settings_reminders_sub) else needBaby,
                    enabled = hasBaby,
                    onClick = { actions.onNavigate("reminders") },
                    tag = "action_open_reminders",
                    badge = uiState.remindersOn?.let {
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
                action = stringResource(R.string.settings_display_hint),
                tone = TapeTone.Mustard,
            )
            Column(modifier = Modifier.fillMaxWidth()) {
                // Appearance mode and the day and night minutes come from `appearance`, but the
                // palette index and the follow-system flag are separate parameters. The three
                // callbacks are passed through unchanged.
                AppearanceSection(
                    mode = appearance.mode,
                    dayMinute = appearance.dayMinute,
                    nightMinute = appearance.nightMinute,
                    palette = themeIndex,
                    followSystem = followSystem,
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
                    tag = "row_stats_day_start",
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
                    tag = "row_language",
                    leading = { PaperLineIcon(LucideIcons.Languages) },
                    trailing = { PaperTrailing(languageReadout) },
                    onClick = actions.onOpenLanguage,
                )
                // 字体入口：fontReadout 为 null 时不显示。
                fontReadout?.let { font ->
                    PaperRow(
                        title = stringResource(R.string.settings_font),
                        tag = "row_font",
                        leading = { PaperLineIcon(LucideIcons.Type) },
                        trailing = { PaperTrailing(font) },
                        onClick = { actions.onNavigate("font-picker") },
                    )
                }
                // 字号分段
                PaperStackRow(
                    title = stringResource(R.string.settings_font_size),
                    tag = "row_font_size",
                    leading = { PaperLineIcon(LucideIcons.TextCursorInput) },
                    control = {
                        val steps = listOf(
                            stringResource(R.string.settings_font_standard),
                            stringResource(R.string.settings_font_medium),
                            stringResource(R.string.settings_font_large),
                            stringResource(R.string.settings_font_larger),
                        )
                        TapeTabs(
                            options = steps,
                            selected = when (appearance.fontStep) {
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
                            tagForIndex = {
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
                    tag = "row_reduce_motion",
                    leading = { PaperLineIcon(LucideIcons.Accessibility) },
                    subtitle = stringResource(R.string.settings_reduce_motion_sub),
                    trailing = {
                        SketchSwitch(
                            on = appearance.reduceMotion,
                            onToggle = actions.onReduceMotion,
                            tag = "action_reduce_motion_toggle",
                        )
                    },
                )
                // The lock-timer switch works like reduce motion, but its state comes from the
                // `lockTimerEnabled` parameter.
                PaperRow(
                    title = stringResource(R.string.settings_lock_timer),
                    tag = "row_lock_timer",
                    leading = { PaperLineIcon(LucideIcons.Lock) },
                    subtitle = stringResource(R.string.settings_lock_timer_sub),
                    trailing = {
                        SketchSwitch(
                            on = lockTimerEnabled,
                            onToggle = actions.onLockTimer,
                            tag = "action_lock_timer_toggle",
                        )
                    },
                )
                // The row appears only when `statsReferenceEnabled` is non-null. The switch
                // toggles the setting through `onStatsReference`, while tapping elsewhere on the
                // row calls `onOpenStatsReference`.
                statsReferenceEnabled?.let { on ->
                    PaperRow(
                        title = stringResource(R.string.stats_ref_settings_row),
                        tag = "row_stats_reference",
                        leading = { PaperLineIcon(LucideIcons.EyeOff) },
                        trailing = {
                            SketchSwitch(
                                on = on,
                                onToggle = actions.onStatsReference,
                                tag = "action_settings_stats_reference",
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
                    tag = "action_open_overlay_settings",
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
                    tag = "action_feedback",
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
                        tag = "action_check_update",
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
                    tag = "action_open_about",
                    badge = versionName,
                )
                // Privacy and terms both use `Routes.legal`, with the keys `"privacy"` and
                // `"terms"` respectively.
                AccountActionRow(
                    icon = LucideIcons.ScrollText,
                    title = stringResource(R.string.settings_privacy),
                    subtitle = stringResource(R.string.settings_privacy_sub),
                    enabled = true,
                    onClick = { actions.onNavigate(Routes.legal("privacy")) },
                    tag = "action_open_privacy",
                )
                AccountActionRow(
                    icon = LucideIcons.ScrollText,
                    title = stringResource(R.string.legal_terms_title),
                    subtitle = stringResource(R.string.settings_terms_sub),
                    enabled = true,
                    onClick = { actions.onNavigate(Routes.legal("terms")) },
                    tag = "action_settings_terms",
                )
                // Telemetry changes only through the switch, since the row has no `onClick`.
                // Unlike the other switches, it is given no test tag.
                PaperRow(
                    title = stringResource(R.string.settings_install_telemetry),
                    tag = "row_install_telemetry",
                    leading = { PaperLineIcon(LucideIcons.Vote) },
                    subtitle = stringResource(R.string.settings_install_telemetry_sub),
                    trailing = {
                        SketchSwitch(
                            on = telemetryEnabled,
                            onToggle = { actions.onInstallTelemetry(it) },
                        )
                    },
                )
            }

        }
        // 全局浮层 toast。
        AppOverlayToast(uiState.toastMessage, tag = "toast_check_update")
    }
}
