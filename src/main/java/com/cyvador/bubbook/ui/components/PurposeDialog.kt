/*
 * Explains why a permission is needed before the system request is made, and records per kind in
 * SharedPreferences whether that explanation has already been shown, so callers can check
 * purposeExplained, show PurposeDialog, then call markPurposeExplained.
 */
package com.cyvador.bubbook.ui.components

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.cyvador.bubbook.R

/**
 * A single preferences file holds one flag for every PurposeKind, keyed by its prefKey.
 */
private const val PREFS = "purpose_explained"

/** 该用途解释对话框是否已在本机展示过（存 SharedPreferences）。 */
fun purposeExplained(context: Context, kind: PurposeKind): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(kind.prefKey, false)

/**
 * apply() saves the flag in the background without waiting for the disk write.
 */
fun markPurposeExplained(context: Context, kind: PurposeKind) =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(kind.prefKey, true).apply()

/**
 * PurposeDialog —— 用途前置解释。在触发系统权限申请之前说清为什么要该权限。
 *
 * 确认时调用 [onAllow]，取消时调用 [onDismiss]。
 */
@Composable
fun PurposeDialog(kind: PurposeKind, onAllow: () -> Unit, onDismiss: () -> Unit) {
    // Confirming only calls onAllow; the dialog does not mark the kind as explained by itself.
    AppConfirmDialog(
        title = stringResource(kind.title),
        message = stringResource(kind.message),
        confirmText = stringResource(R.string.purpose_allow),
        dismissText = stringResource(R.string.action_cancel),
        onConfirm = onAllow,
        onDismiss = onDismiss,
    )
}
