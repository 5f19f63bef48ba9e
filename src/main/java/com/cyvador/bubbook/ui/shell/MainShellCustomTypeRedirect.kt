/*
 * Opens the custom-type editor in add mode by passing null to Routes.customTypeEdit, but only once
 * resolveCurrentBaby finds a baby; otherwise it opens the babies screen.
 */
package com.cyvador.bubbook.ui.shell

import androidx.navigation.NavHostController

import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.ui.navigation.Routes

/** 点「添加自定义项」：确认有宝宝后新增；宝宝空则进宝宝页 */
internal suspend fun onAddCustomTapped(
    babyRepository: BabyRepository,
    navController: NavHostController,
) {
    val baby = babyRepository.resolveCurrentBaby()
    if (baby == null) {
        navController.navigate("babies")
    } else {
        navController.navigate(Routes.customTypeEdit(null))
    }
}
