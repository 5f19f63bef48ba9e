/*
 * Declared internal, so only this module can switch on these phases.
 */
package com.cyvador.bubbook.ui.soothe

// Steps of the soothe sound sheet: pick a sound / record / name the recording.
internal enum class SootheSheetPhase {
  Pick,
  Record,
  Name,
}
