package com.cyvador.bubbook.ui.inventory

/** Content type that is always `null` for every lazy list row. */
internal val NullContentType: (Any?) -> Nothing? = { null }
