/*
 * Edits an existing custom record type or creates a new one for a baby. Every form field is held
 * in remembered Compose state and passed, each with its setter, to the stateless
 * CustomTypeEditBody, so all trimming and validation happen here. When typeId is given, a
 * LaunchedEffect first fills the fields from CustomRecordRepository. The save and delete handlers
 * write through the repository on a coroutine and pop the back stack only after the write returns.
 * A null typeId means a new type, which belongs to the current baby from BabyRepository.
 */
package com.cyvador.bubbook.ui.custom

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.custom.CustomRecordRepository
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import kotlinx.coroutines.launch
import java.util.UUID

@Composable
fun CustomTypeEditScreen(navController: NavHostController, typeId: String?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both repositories are keyed on the context, so recomposition reuses the same instances
    // instead of building new ones.
    val repo = remember(context) { CustomRecordRepository(context) }
    val babyRepo = remember(context) { BabyRepository(context) }
    var name by remember { mutableStateOf("") }
    var icon by remember { mutableStateOf("star") }
    var color by remember { mutableStateOf("#5E8A86") }
    var measure by remember { mutableStateOf("none") }
    var numberTitle by remember { mutableStateOf("") }
    var numberUnit by remember { mutableStateOf("") }
    var tagTitle by remember { mutableStateOf("") }
    var options by remember { mutableStateOf<List<String>>(emptyList()) }
    var optionInput by remember { mutableStateOf("") }
    var hasNote by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    var optionError by remember { mutableStateOf<String?>(null) }
    var showDelete by remember { mutableStateOf(false) }
    // This stays null until the load effect has resolved a baby, and onSave refuses to save while
    // it is null.
    var babyId by remember { mutableStateOf<UUID?>(null) }

    // A new type belongs to the current baby; an existing one is loaded together with its baby.
    LaunchedEffect(typeId) {
        // The effect runs again whenever typeId changes, and it never loads any fields for a new
        // type.
        if (typeId == null) {
            val baby = babyRepo.resolveCurrentBaby()
                ?: error("\u6ca1\u6709\u5f53\u524d\u5b9d\u5b9d")
            babyId = baby.id
            return@LaunchedEffect
        }
        val type = repo.getById(UUID.fromString(typeId))
            ?: error("\u81ea\u5b9a\u4e49\u7c7b\u578b\u4e0d\u5b58\u5728")
        // The returned baby is not kept; the call only checks that the type's baby is found, and
        // it throws before any field is overwritten.
        babyRepo.getBabyById(type.babyId)
            ?: error("\u5b9d\u5b9d\u4e0d\u5b58\u5728\u6216\u4e0d\u5c5e\u4e8e\u5f53\u524d\u7528\u6237")
        babyId = type.babyId
        name = type.name
        icon = type.icon
        color = type.color
        measure = type.measure
        numberTitle = type.numberTitle ?: ""
        numberUnit = type.numberUnit ?: ""
        tagTitle = type.tagTitle ?: ""
        options = type.tagOptions()
        hasNote = type.hasNote
    }

    val onAddOption: () -> Unit = {
        val option = optionInput.trim()
        if (option.isNotEmpty()) {
            // The trimmed text is compared case-sensitively, so "Red" and "red" are both accepted,
            // while blank input is ignored without an error.
            if (option in options) {
                optionError = context.getString(R.string.custom_tag_option_dup)
            } else {
                options = options + option
                optionInput = ""
                optionError = null
            }
        }
    }

    val onSave: () -> Unit = {
        val currentBabyId = babyId
        val trimmedName = name.trim()
        if (currentBabyId == null) {
            status = context.getString(R.string.copy_pick_a_baby_first)
        } else if (trimmedName.isEmpty()) {
            status = context.getString(R.string.care_name_empty)
        } else {
            // A pending option that was typed but not added yet is saved too.
            val pending = optionInput.trim()
            // For example, options ["A"] with input " B " saves ["A", "B"], while input "A" saves
            // just ["A"] and shows no duplicate error.
            val finalOptions = if (pending.isNotEmpty() && pending !in options) options + pending else options
            scope.launch {
                try {
                    // Blank number title, number unit and tag title are stored as null rather than
                    // as empty strings.
                    repo.save(
                        id = typeId?.let { UUID.fromString(it) },
                        babyId = currentBabyId,
                        name = trimmedName,
                        icon = icon,
                        color = color,
                        measure = measure,
                        numberTitle = numberTitle.trim().ifEmpty { null },
                        numberUnit = numberUnit.trim().ifEmpty { null },
                        tagTitle = tagTitle.trim().ifEmpty { null },
                        tagOptions = finalOptions,
                        hasNote = hasNote
                    )
                    // Reached only if save returns normally; on an exception the message goes to
                    // status and the screen stays open.
                    navController.popBackStack()
                } catch (e: Exception) {
                    status = e.message
                }
            }
        }
    }

    // The arguments are positional, so their order must match CustomTypeEditBody's parameter list.
    // The tag title and the option input are cut to 8 characters as they are typed.
    CustomTypeEditBody(
        typeId == null,
        name,
        { name = it },
        icon,
        { icon = it },
        color,
        { color = it },
        measure,
        { measure = it },
        numberTitle,
        { numberTitle = it },
        numberUnit,
        { numberUnit = it },
        tagTitle,
        { tagTitle = it.take(8) },
        options,
        { option -> options = options.filter { it != option } },
        optionInput,
        {
            optionInput = it.take(8)
            // Editing the input clears a duplicate error left over from the previous attempt.
            optionError = null
        },
        onAddOption,
        hasNote,
        { hasNote = it },
        status,
        { navController.popBackStack() },
        onSave,
        { showDelete = true },
        optionError
    )

    // The dialog appears only for an existing type, since a new one has nothing to delete.
    if (showDelete && typeId != null) {
        AppConfirmDialog(
            title = stringResource(R.string.custom_delete_type_title),
            message = stringResource(R.string.custom_delete_type_body),
            confirmText = stringResource(R.string.swipe_delete),
            destructive = true,
            onConfirm = {
                showDelete = false
                scope.launch {
                    // showDelete was already reset, so the dialog closes before the delete runs,
                    // and the screen pops once the delete returns.
                    repo.delete(UUID.fromString(typeId))
                    navController.popBackStack()
                }
            },
            onDismiss = { showDelete = false }
        )
    }
}
