/*
 * Supplies the body of a vaccine-mark page. invoke runs in a BoxScope and passes the controller
 * and both ids, fixed at construction, straight to VaccineMarkScreen without any padding or
 * changes.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.vaccine.VaccineMarkScreen

class VaccineMarkRouteContent(
    private val navController: NavHostController,
    private val entryId: String,
    private val traceId: String?,
) {
    @Composable
    operator fun BoxScope.invoke() {
        VaccineMarkScreen(
            navController = navController,
            entryId = entryId,
            traceId = traceId,
        )
    }
}
