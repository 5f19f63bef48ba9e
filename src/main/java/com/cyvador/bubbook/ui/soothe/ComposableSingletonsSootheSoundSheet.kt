/*
 * Holds one composable lambda, created once with the object, that draws an empty 44 dp square
 * Spacer.
 */
package com.cyvador.bubbook.ui.soothe

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsSootheSoundSheetKt {

  // Fixed-size empty slot used by the soothe sound sheet.
  val lambda1: @Composable () -> Unit = {
    Spacer(modifier = Modifier.size(size = 44.dp))
  }
}
