/*
 * Switches the current baby and goes home only when setCurrentBaby returns true.
 */
package com.cyvador.bubbook.ui.babies

import androidx.navigation.NavHostController

/** 设为当前宝贝，成功后回到 home */
internal suspend fun setCurrentBabyAndNavigate(viewModel: BabiesViewModel, item: BabyListItem, navController: NavHostController) {
    if (viewModel.setCurrentBaby(item.baby.id)) {
        // Inclusive popUpTo leaves a single home entry on the back stack.
        navController.navigate("home") { popUpTo("home") { inclusive = true } }
    }
}
