/*
 * Lists the current baby's active custom record types as rows and routes add, edit and delete
 * actions to navigation or the repository. The baby is resolved once, and that baby's types are
 * then observed. Each entity becomes a row whose subtitle comes from customTypeRowSubtitle.
 * Deletion takes two steps: a row's delete only stores its id in pendingDelete, and the repository
 * delete runs only after the confirm dialog is accepted.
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.custom.CustomRecordRepository
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.navigation.Routes
import java.util.UUID
import kotlinx.coroutines.launch

@Composable
fun CustomTypesScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val customRepository = remember(context) { CustomRecordRepository(context) }
    val babyRepository = remember(context) { BabyRepository(context) }
    // babyId stays null until the LaunchedEffect resolves a baby; until then the add action is
    // disabled and the types are observed with a null id.
    var babyId by remember { mutableStateOf<UUID?>(null) }
    var babyName by remember { mutableStateOf("") }
    // Keyed on Unit, so the baby is resolved only once while the screen stays in composition; if
    // there is no baby, the title stays empty.
    LaunchedEffect(Unit) {
        val baby = babyRepository.resolveCurrentBaby()
        babyId = baby?.id
        babyName = baby?.nickName ?: ""
    }
    // The list is empty until the flow first emits.
    val customTypes by customRepository.observeActiveByBaby(babyId)
        .collectAsStateWithLifecycle(initialValue = emptyList())
    var pendingDelete by remember { mutableStateOf<String?>(null) }
    // Labels are read here in composition and passed in, because customTypeRowSubtitle is a plain
    // function with no resource access.
    val rowMoment = stringResource(R.string.custom_type_row_moment)
    val rowNumber = stringResource(R.string.custom_type_row_number)
    val rowTimer = stringResource(R.string.custom_measure_timer)
    val rows = customTypes.map { type ->
        CustomTypeRowUi(
            id = type.id.toString(),
            name = type.name,
            icon = type.icon,
            color = type.color,
            subtitle = customTypeRowSubtitle(type, rowMoment, rowNumber, rowTimer),
        )
    }
    CustomTypesBody(
        screenTitle = babyName,
        addEnabled = babyId != null,
        rows = rows,
        onBack = { navController.popBackStack() },
        onAdd = { navController.navigate(Routes.customTypeEdit(null)) },
        onEdit = { id -> navController.navigate(Routes.customTypeEdit(id)) },
        onDelete = { id -> pendingDelete = id },
    )
    // The local copy keeps the id captured by the confirm lambda after pendingDelete is reset to
    // null.
    val deleteId = pendingDelete
    if (deleteId != null) {
        AppConfirmDialog(
            title = stringResource(R.string.custom_delete_type_title),
            message = stringResource(R.string.custom_delete_type_body),
            confirmLabel = stringResource(R.string.swipe_delete),
            confirmDestructive = true,
            onConfirm = {
                pendingDelete = null
                scope.launch { customRepository.deleteCustomType(deleteId) }
            },
            onDismiss = { pendingDelete = null },
        )
    }
}

fun customTypeRowSubtitle(
    row: CustomRecordTypeEntity,
    moment: String,
    numberLabel: String,
    timerLabel: String,
): String = when (row.measure) {
    "none" -> moment
    "timer" -> timerLabel
    "number" -> {
        // Null or blank parts are dropped: a title "Weight" with unit "kg" gives "numberLabel ·
        // Weight kg", while having neither gives numberLabel alone.
        val titleUnit = listOfNotNull(row.numberTitle, row.numberUnit).filter { it.isNotBlank() }
        if (titleUnit.isEmpty()) numberLabel else "$numberLabel · ${titleUnit.joinToString(" ")}"
    }
    else -> error("\u672a\u77e5\u8ba1\u91cf\u65b9\u5f0f: ${row.measure}")
}
