/*
 * Stops the given recorder and returns the file it produced.
 */
package com.cyvador.bubbook.ui.soothe

internal suspend fun stopRecordingFile(recorder: SootheRecorder): SootheRecordedFile? = recorder.stop()
