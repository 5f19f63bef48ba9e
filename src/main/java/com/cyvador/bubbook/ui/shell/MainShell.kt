/*
 * Provides two fixed composable icons for the main shell, users and download, each drawn by
 * PaperLineIcon from LucideIcons.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.runtime.Composable

import com.cyvador.bubbook.ui.components.sketch.PaperLineIcon
import com.cyvador.bubbook.ui.theme.LucideIcons

internal val mainShellUsersIcon: @Composable () -> Unit = {
    PaperLineIcon(LucideIcons.Users)
}

internal val mainShellDownloadIcon: @Composable () -> Unit = {
    PaperLineIcon(LucideIcons.Download)
}
