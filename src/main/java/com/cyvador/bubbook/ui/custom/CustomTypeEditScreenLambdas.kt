/*
 * Helpers for the screen that edits a custom record type: one-line readers and writers over
 * Compose MutableState holders, plus actions to add a tag option, save and delete. All screen
 * state is shared through MutableState holders that the caller passes in, so each action changes
 * what the screen shows. Save and delete run their repository call in the given CoroutineScope and
 * call popBackStack only after that call returns. Adding and saving both check the typed draft tag
 * with tagOptionsIncludingDraft, so a duplicate is caught the same way in both paths.
 */
package com.cyvador.bubbook.ui.custom

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.custom.CustomRecordRepository
import com.cyvador.bubbook.data.custom.tagOptionsIncludingDraft
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CustomTypeEditScreenLambda45(state: MutableState<String>) = state.value

internal fun CustomTypeEditScreenLambda48(state: MutableState<String>) = state.value

internal fun CustomTypeEditScreenLambda51(state: MutableState<String>) = state.value

internal fun CustomTypeEditScreenLambda54(state: MutableState<String>) = state.value

internal fun CustomTypeEditScreenLambda57(state: MutableState<String>) = state.value

internal fun CustomTypeEditScreenLambda60(state: MutableState<String>) = state.value

internal fun CustomTypeEditScreenLambda63(state: MutableState<String>) = state.value

private fun CustomTypeEditScreenLambda66(state: MutableState<List<String>>) = state.value

private fun CustomTypeEditScreenLambda69(state: MutableState<String>) = state.value

internal fun CustomTypeEditScreenLambda72(state: MutableState<Boolean>) = state.value

private fun CustomTypeEditScreenLambda73(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun CustomTypeEditScreenLambda75(state: MutableState<String>) = state.value

private fun CustomTypeEditScreenLambda78(state: MutableState<String>) = state.value

private fun CustomTypeEditScreenLambda81(state: MutableState<Boolean>) = state.value

private fun CustomTypeEditScreenLambda82(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun CustomTypeEditScreenLambda84(state: MutableState<UUID?>) = state.value

private fun CustomTypeEditScreenLambda107Lambda106(
    context: Context,
    newTagInput: MutableState<String>,
    tagOptions: MutableState<List<String>>,
    tagError: MutableState<String?>,
) {
    // A blank draft, or a list that already holds 12 options, returns silently with no error set.
    // For example, with 12 options and "walk" typed, nothing changes and the text stays in the
    // field.
    if (newTagInput.value.isBlank() || tagOptions.value.size >= 12) return@CustomTypeEditScreenLambda107Lambda106
    try {
        // An IllegalStateException from tagOptionsIncludingDraft is shown as the duplicate-option
        // message, and the options and typed text stay as they were.
        tagOptions.value = tagOptionsIncludingDraft(tagOptions.value, newTagInput.value)
    } catch (_: IllegalStateException) {
        tagError.value = context.getString(R.string.custom_tag_option_dup)
        return@CustomTypeEditScreenLambda107Lambda106
    }
    // The input and the error are cleared only after a successful add, so a rejected draft stays
    // in the field for correction.
    newTagInput.value = ""
    tagError.value = null
}

private fun CustomTypeEditScreenLambda113Lambda112(
    context: Context,
    scope: CoroutineScope,
    currentTypeId: MutableState<UUID?>,
    tagOptions: MutableState<List<String>>,
    newTagInput: MutableState<String>,
    saveError: MutableState<String?>,
    typeId: String,
    repo: CustomRecordRepository,
    navController: NavHostController,
    typeName: MutableState<String>,
    typeIcon: MutableState<String>,
    extraField1: MutableState<*>,
    extraField2: MutableState<*>,
    extraField3: MutableState<*>,
    extraField4: MutableState<*>,
    extraField5: MutableState<*>,
    extraField6: MutableState<*>,
) {
    // Without a loaded type id, save does nothing.
    val id = currentTypeId.value ?: return@CustomTypeEditScreenLambda113Lambda112
    val optionsWithPending =
        try {
            // This list, with any draft included, is exactly what gets saved. A duplicate draft
            // stops the save before anything is written.
            tagOptionsIncludingDraft(tagOptions.value, newTagInput.value)
        } catch (_: IllegalStateException) {
            saveError.value = context.getString(R.string.custom_tag_option_dup)
            return@CustomTypeEditScreenLambda113Lambda112
        }
    // A tag still typed in the input field is committed together with the save.
    val pendingInput = newTagInput.value
    // The visible options and the input field change only when the draft is non-blank, so saving
    // does not lose a tag that was typed but not yet added.
    if (pendingInput.isNotBlank()) {
        tagOptions.value = optionsWithPending
        newTagInput.value = ""
    }
    scope.launch {
        repo.updateRecordType(
            typeId = id,
            name = typeName.value.trim(),
            icon = typeIcon.value,
            tagOptions = optionsWithPending,
        )
        navController.popBackStack()
    }
}

private fun CustomTypeEditScreenLambda117Lambda116(
    scope: CoroutineScope,
    showDeleteDialog: MutableState<Boolean>,
    repo: CustomRecordRepository,
    typeId: String,
    navController: NavHostController,
) {
    // The dialog is closed right away, before the delete starts in the coroutine.
    showDeleteDialog.value = false
    scope.launch {
        repo.deleteRecordType(typeId)
        navController.popBackStack()
    }
}
