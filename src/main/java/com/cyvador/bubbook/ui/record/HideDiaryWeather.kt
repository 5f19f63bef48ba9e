/*
 * Marks a weather name as hidden for one baby only, keyed by that baby's id, the same way through
 * DiaryWeatherHides.
 */
package com.cyvador.bubbook.ui.record

import android.content.Context
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.datastore.DiaryWeatherHides

// 把这个 weather 登记到当前宝宝的隐藏集合。
internal suspend fun hideDiaryWeather(
    context: Context,
    current: BabyEntity,
    name: String,
) {
    DiaryWeatherHides.hide(context, current.id, name)
}
