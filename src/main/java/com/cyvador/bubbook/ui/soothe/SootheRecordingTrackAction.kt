/*
 * Outcome for a recording-backed track: nothing to do, recording missing, or bind to an id,
 * optional local path and title.
 */
package com.cyvador.bubbook.ui.soothe

import java.util.UUID

/** What to do with a recording-backed soothe track. */
sealed class SootheRecordingTrackAction {
  data object None : SootheRecordingTrackAction()

  data object Missing : SootheRecordingTrackAction()

  data class Bind(
    val id: UUID,
    val localPath: String?,
    val title: String,
  ) : SootheRecordingTrackAction()
}
