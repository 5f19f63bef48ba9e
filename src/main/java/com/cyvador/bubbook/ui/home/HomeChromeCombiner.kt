/*
 * Builds HomeChrome by passing its five combined inputs straight through in order.
 */
package com.cyvador.bubbook.ui.home

internal val homeChromeCombiner: suspend (Boolean, String?, RefreshToastAction, String?, UndoDelete?) -> HomeChrome =
  { flag, text, action, text1, undoDelete -> HomeChrome(flag, text, action, text1, undoDelete) }
