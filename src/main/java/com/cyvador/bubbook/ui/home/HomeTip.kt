/*
 * Lists the home tips in the order they are offered, each with a preference key and its text
 * resource.
 */
package com.cyvador.bubbook.ui.home

import androidx.annotation.StringRes
import com.cyvador.bubbook.R

// 首页的逐个提示：一次只露一个。每个 key 一旦被关掉就持久记下，不再冒出来。
enum class HomeTip(val key: String, @param:StringRes val textRes: Int) {
    Swipe("swipe", R.string.home_tip_swipe),
    Stickers("stickers", R.string.home_tip_stickers),
    Overlay("overlay", R.string.home_tip_overlay),
}
