/*
 * Renders one message line as a lazy-list item, in the palette's danger colour at 13sp with 20dp
 * of side padding.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.theme.LocalAppPalette

private class InventoryMessageItem(
  private val msg: String,
) : @Composable LazyItemScope.() -> Unit {
  @Composable
  override fun invoke(
    item: LazyItemScope,
  ) {
    Text(
      msg,
      color = LocalAppPalette.current.danger,
      fontSize = 13.sp,
      modifier = Modifier.padding(horizontal = 20.dp),
    )
  }
}
