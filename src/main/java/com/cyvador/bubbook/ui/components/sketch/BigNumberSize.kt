package com.cyvador.bubbook.ui.components.sketch

/** Display size of [BigNumber]. */
enum class BigNumberSize { Large, Medium }
