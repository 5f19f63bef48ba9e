/*
 * Builds a CustomTypeDraft from the editor's state holders. It adds the draft under id when typeId
 * is null, or otherwise updates the type parsed from typeId, then pops the back stack. Any
 * exception other than cancellation, including a malformed typeId, ends up in errorTextState and
 * leaves the screen open.
 */
package com.cyvador.bubbook.ui.custom

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.custom.CustomRecordRepository
import com.cyvador.bubbook.data.custom.CustomTypeDraft
import com.cyvador.bubbook.data.parentError
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

@Suppress("LongParameterList")
suspend fun saveCustomType(
    nextOptions: List<String>,
    typeId: String?,
    repo: CustomRecordRepository,
    id: UUID,
    navController: NavHostController,
    context: Context,
    nameState: MutableState<String>,
    iconState: MutableState<String>,
    colorState: MutableState<String>,
    measureState: MutableState<String>,
    numberTitleState: MutableState<String>,
    numberUnitState: MutableState<String>,
    tagTitleState: MutableState<String>,
    hasNoteState: MutableState<Boolean>,
    errorTextState: MutableState<String>,
) {
    try {
        // Number title and unit are kept only for the "number" measure and only when not blank,
        // otherwise they are null; a new type always gets hasNote set to true.
        val draft = CustomTypeDraft(
            nameState.value,
            iconState.value,
            colorState.value,
            measureState.value,
            if (measureState.value == "number") numberTitleState.value.takeIf { it.isNotBlank() } else null,
            if (measureState.value == "number") numberUnitState.value.takeIf { it.isNotBlank() } else null,
            tagTitleState.value.takeIf { it.isNotBlank() },
            nextOptions,
            if (typeId == null) true else hasNoteState.value,
        )
        if (typeId == null) {
            repo.add(id, draft)
        } else {
            repo.update(UUID.fromString(typeId), draft)
        }
        // This is reached only after add or update returns without throwing, so a failed save
        // never leaves the screen.
        navController.popBackStack()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        errorTextState.value = context.parentError("Record", "保存自定义类型失败", e, R.string.common_save_failed)
    }
}
