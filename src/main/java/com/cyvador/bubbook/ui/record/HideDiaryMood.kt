/*
 * Marks a mood name as hidden for one baby only, keyed by that baby's id through DiaryMoodHides.
 */
package com.cyvador.bubbook.ui.record

import android.content.Context
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.datastore.DiaryMoodHides

// 把这个 mood 登记到当前宝宝的隐藏集合。
internal suspend fun hideDiaryMood(
    context: Context,
    current: BabyEntity,
    name: String,
) {
    DiaryMoodHides.hide(context, current.id, name)
}
