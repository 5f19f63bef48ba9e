/*
 * Builds the app's shared dialogs on top of the sketch-style dialog components. AppConfirmDialog
 * wraps ConfirmDialogCard in a SketchDialogWindow, and the card turns its flags into a row of text
 * actions. liveTypeDecor supplies the optional corner illustration that both accept as decor.
 * OverlayPermissionDialog reuses PurposeDialog for the overlay purpose and wires its two buttons
 * to record state and then close.
 */
package com.cyvador.bubbook.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.SketchDialogCard
import com.cyvador.bubbook.ui.components.sketch.SketchDialogWindow
import com.cyvador.bubbook.ui.components.sketch.SketchNoteSurface
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.components.sketch.illustrationFor
import com.cyvador.bubbook.ui.feed.FeedOverlayLauncher

/**
 * Passes modifier and content straight to SketchNoteSurface, adding nothing of its own.
 */
@Composable
fun AppDialogSurface(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) = SketchNoteSurface(modifier, content)

/** 确认框：在对话窗里放一张确认卡片。 */
@Composable
fun AppConfirmDialog(
    title: String, message: String, confirmText: String,
    dismissText: String = stringResource(R.string.action_cancel),
    confirmIsDanger: Boolean = false,
    confirmEnabled: Boolean = true, scrollMessage: Boolean = false,
    secondaryText: String? = null,
    decor: (@Composable BoxScope.() -> Unit)? = null,
    onConfirm: () -> Unit, onSecondary: (() -> Unit)? = null, onDismiss: () -> Unit,
) {
    // The same onDismiss goes to the window and to the card's dismiss button, so both ways of
    // closing run one callback.
    SketchDialogWindow(onDismiss) {
        ConfirmDialogCard(
            title, message, confirmText, dismissText, confirmIsDanger,
            onConfirm, onDismiss,
            confirmEnabled = confirmEnabled, scrollMessage = scrollMessage,
            secondaryText = secondaryText, onSecondary = onSecondary, decor = decor,
        )
    }
}

@Composable
fun ConfirmDialogCard(
    title: String, message: String, confirmText: String,
    dismissText: String, confirmIsDanger: Boolean,
    onConfirm: () -> Unit, onDismiss: () -> Unit, modifier: Modifier = Modifier,
    confirmEnabled: Boolean = true, scrollMessage: Boolean = false,
    secondaryText: String? = null, onSecondary: (() -> Unit)? = null,
    decor: (@Composable BoxScope.() -> Unit)? = null,
) {
    // Actions are laid out as dismiss, then secondary, then confirm. Confirm uses Danger or Go
    // tone and can be disabled. If secondaryText is set but onSecondary is null, checkNotNull
    // throws IllegalStateException while composing.
    SketchDialogCard(
        title, modifier.testTag("dialog_confirm"), message,
        scrollMessage, decor,
        actions = {
            TextAction(dismissText, onDismiss, "action_dialog_dismiss")
            if (secondaryText != null)
                TextAction(secondaryText, checkNotNull(onSecondary) { "次按钮缺少点击" },
                    "action_dialog_secondary")
            TextAction(confirmText, onConfirm, "action_dialog_confirm",
                tone = if (confirmIsDanger) TextTone.Danger else TextTone.Go,
                enabled = confirmEnabled)
        },
    )
}

/** 按类型挂在右上角的插画；没配插画的类型不画。 */
fun liveTypeDecor(typeKey: String?): (@Composable BoxScope.() -> Unit)? {
    // Returns null when typeKey is null or illustrationFor has no match for it, so callers pass no
    // decor and the card draws nothing there.
    val kind = typeKey?.let { illustrationFor(it) } ?: return null
    return {
        // Draws a 44dp illustration pinned to the top-end corner, inset 16dp from the top and 18dp
        // from the end, and tilted 8 degrees clockwise.
        Illustration(kind, 44.dp,
            Modifier.align(Alignment.TopEnd).padding(top = 16.dp, end = 18.dp)
                .graphicsLayer { rotationZ = 8f })
    }
}

/** 说明悬浮窗权限的用途，确认后跳到系统设置页。 */
@Composable
fun OverlayPermissionDialog(onDismissed: () -> Unit) {
    val context = LocalContext.current
    PurposeDialog(
        PurposeKind.Overlay,
        {
            // The confirm branch marks the overlay purpose as explained and closes the dialog
            // before opening the system overlay settings. The cancel branch instead records that
            // the overlay prompt was shown, so each branch records something before onDismissed.
            markPurposeExplained(context, PurposeKind.Overlay)
            onDismissed()
            openSystemSettings(context, FeedOverlayLauncher.overlaySettingsIntent(context))
        },
        { FeedOverlayLauncher.markOverlayPromptShown(context); onDismissed() },
    )
}
