/*
 * Gathers the settings screen's state into one immutable value: the account and current baby, the
 * password-change and feedback forms, the update check, export, and the preview of data imported
 * from older software, plus the trash, reminder, overlay and member counts. Every field is a val,
 * so a changed state is a new instance, usually made with the data class's copy.
 */
package com.cyvador.bubbook.ui.settings

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.update.LatestRelease
import java.io.File

/**
 * Every field has a default, so SettingsUiState() gives a starting state with no dialog shown,
 * empty form fields, no counts yet, and signedIn already true.
 */
data class SettingsUiState(
    val currentBabyName: String? = null,
    val hasDirty: Boolean = false,
    val exporting: Boolean = false,
    val errorMessage: String? = null,
    val infoMessage: String? = null,
    // 导出后待分享的文件
    val pendingShareFile: File? = null,
    // 账号邮箱
    val accountEmail: String? = null,
    val signedIn: Boolean = true,
    // 改密表单
    val showChangePassword: Boolean = false,
    val currentPassword: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val changingPassword: Boolean = false,
    // 反馈表单
    val showFeedback: Boolean = false,
    val feedbackNote: String = "",
    val feedbackKind: String? = null,
    val feedbackShots: List<File> = emptyList(),
    val sendingFeedback: Boolean = false,
    // 检查更新
    val checkingUpdate: Boolean = false,
    val showUpdateDialog: Boolean = false,
    val availableUpdate: LatestRelease? = null,
    // 轻提示，与 errorMessage 分开
    val toastMessage: String? = null,
    // 回收站条目数
    val trashCount: Int? = null,
    // 今日提醒入口的摘要数
    val remindersOn: Int? = null,
    // 桌面记录卡片入口摘要数
    val overlayOn: Int? = null,
    // 从旧软件恢复进行中
    val importing: Boolean = false,
    // 旧版导入预览
    val piyoPreview: PiyoPreview? = null,
    // 预览阶段的错误提示
    val piyoError: String? = null,
    // 导入完成的简要文案
    val piyoNote: String? = null,
    // 本机是否已建过宝宝
    val babyKnown: Boolean = false,
    // 当前宝宝
    val currentBaby: BabyEntity? = null,
    // 成员数 + 待加入申请数
    val memberCount: Int? = null,
    val pendingJoinCount: Int = 0
)

/** The Piyo import confirm dialog's title and text. */
data class PiyoPreview(val title: String, val message: String)
