/*
 * Soft-deletes the type parsed from typeId, then pops the back stack; a malformed typeId throws
 * before either step happens.
 */
package com.cyvador.bubbook.ui.custom

import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.custom.CustomRecordRepository
import java.util.UUID

suspend fun deleteCustomType(repo: CustomRecordRepository, typeId: String, navController: NavHostController) {
    repo.softDelete(UUID.fromString(typeId))
    navController.popBackStack()
}
