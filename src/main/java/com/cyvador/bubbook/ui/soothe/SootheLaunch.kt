/*
 * Carries a one-shot request to open the soothe screen, both as an in-process flag and as an
 * intent extra. offer() raises the flag, collectors watch it through the read-only pending flow,
 * and consume() reads and clears it so the request is acted on once. activityIntent builds a
 * MainActivity intent carrying EXTRA_OPEN set to true.
 */
package com.cyvador.bubbook.ui.soothe

import android.content.Context
import android.content.Intent
import com.cyvador.bubbook.MainActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Pending request to open the soothe screen. */
object SootheLaunch {

  /**
   * Intent extra key, always put as true by activityIntent.
   */
  const val EXTRA_OPEN = "open_soothe"

  private val _pending = MutableStateFlow(value = false)
  val pending: StateFlow<Boolean> = _pending.asStateFlow()

  fun offer() {
    _pending.value = true
  }

  /** Returns whether a request was pending and clears it. */
  fun consume(): Boolean {
    val todo = _pending.value
    _pending.value = false
    return todo
  }

  /** Intent that opens [MainActivity] with the soothe screen requested. */
  fun activityIntent(context: Context): Intent {
    return Intent(context, MainActivity::class.java).apply {
      // Bring an existing activity to the front instead of starting another one.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
      putExtra(EXTRA_OPEN, true)
    }
  }
}
