/*
 * Returns to the previous screen after a save and hands it the diary's day first.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import java.time.LocalDate

// 保存后返回上一页，并让首页滚到这条日记所在的日期。
internal suspend fun saveDiaryPop(
    navController: NavHostController,
    day: MutableState<LocalDate>,
): Boolean {
    // This is skipped when nothing lies beneath; the day travels as an epoch-day Long, so
    // 1970-01-02 becomes 1.
    navController.previousBackStackEntry?.savedStateHandle
        ?.set("home_scroll_day", day.value.toEpochDay())
    return navController.popBackStack()
}
