/*
 * Wraps the vaccine plan screen for use inside a shell frame.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.vaccine.VaccinePlanScreen

internal class VaccinePageFrame(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        boxScope: BoxScope,
    ) {
        // The nav controller is passed through for the screen's own navigation.
        VaccinePlanScreen(navController)
    }
}
