/*
 * Holds a baby entity together with a flag saying whether it is owned.
 */
package com.cyvador.bubbook.ui.babies

import com.cyvador.bubbook.data.babies.BabyEntity

data class BabyListItem(val baby: BabyEntity, val isOwner: Boolean)
