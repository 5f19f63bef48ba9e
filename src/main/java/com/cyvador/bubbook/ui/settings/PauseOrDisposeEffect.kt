/*
 * Pause-or-dispose result for a resume/pause lifecycle effect whose resume work needs no cleanup
 * when the effect is paused or disposed.
 */
package com.cyvador.bubbook.ui.settings

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class PauseOrDisposeEffect(
  private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
  override fun runPauseOrOnDisposeEffect() {
    // Nothing to undo on pause or dispose.
  }
}
