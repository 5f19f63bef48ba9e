/*
 * Picks the first screen after sign-in by whether a current baby exists, suspending on the
 * repository lookup, so it must run inside a coroutine.
 */
package com.cyvador.bubbook.ui.shell

import androidx.navigation.NavHostController

import com.cyvador.bubbook.data.babies.BabyRepository

/** 确认有宝宝后进入 inventory，否则进入宝宝页 */
internal suspend fun onBabiesTapped(
    babyRepository: BabyRepository,
    navController: NavHostController,
) {
    // Neither branch passes pop options to navigate, so the current destination stays on the back
    // stack.
    val baby = babyRepository.resolveCurrentBaby()
    if (baby == null) {
        navController.navigate("babies")
    } else {
        navController.navigate("inventory")
    }
}
