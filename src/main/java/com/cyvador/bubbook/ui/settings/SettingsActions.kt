package com.cyvador.bubbook.ui.settings

import com.cyvador.bubbook.data.datastore.AppearanceMode
import com.cyvador.bubbook.data.datastore.FontStep
import com.cyvador.bubbook.data.export.ExportScope

/** 设置页的回调集合。 */
class SettingsActions(
    val onBack: () -> Unit,
    val onNavigate: (String) -> Unit,
    val onPaywall: () -> Unit,
    val onLogout: () -> Unit,
    val onOpenFeedback: () -> Unit,
    val onOpenChangePassword: () -> Unit,
    /** 按所选范围导出。 */
    val onExport: (ExportScope) -> Unit,
    /** Piyo 记录导入入口。 */
    val onImportPiyo: () -> Unit = {},
    val onClearMessage: () -> Unit,
    val onAppearanceMode: (AppearanceMode) -> Unit,
    val onPickDay: () -> Unit,
    val onPickNight: () -> Unit,
    /** 打开语言设置页。 */
    val onOpenLanguage: () -> Unit = {},
    /** 字体档位切换。 */
    val onFontStep: (FontStep) -> Unit = {},
    val onReduceMotion: (Boolean) -> Unit,
    val onLockTimer: (Boolean) -> Unit,
    val onStatsReference: (Boolean) -> Unit = {},
    /** 打开统计参考说明页。 */
    val onOpenStatsReference: () -> Unit = {},
    /** 安装遥测开关。 */
    val onInstallTelemetry: (Boolean) -> Unit = {},
    /** 检查更新。 */
    val onUpdateClick: () -> Unit,
    val onPickDayStart: () -> Unit = {},
)
