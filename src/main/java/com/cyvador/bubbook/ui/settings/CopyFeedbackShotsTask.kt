/*
 * Copies the picked photo URIs into cache files and appends them to the feedback shots the UI
 * state already holds.
 */
package com.cyvador.bubbook.ui.settings

import android.net.Uri

import java.io.File

internal class CopyFeedbackShotsTask(
    private val model: SettingsViewModel,
    private val uris: List<Uri>,
) {
    fun invoke(): List<File> =
        copyFeedbackShots(model.getApplication(), model._uiState.value.feedbackShots, uris)
}
