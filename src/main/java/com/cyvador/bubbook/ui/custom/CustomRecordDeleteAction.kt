/*
 * Composable delete link for the custom record form. It passes RecordBadLink the localized delete
 * title and caption, a click callback and the "action_record_delete" tag. A click hands the trace
 * id, scope, trashing and saving flags, repository, context, baseUpdatedAt, nav controller and
 * formError to trashCustom, so every step of the deletion and its state changes happens there.
 */
package com.cyvador.bubbook.ui.custom

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.ui.record.RecordBadLink
import kotlinx.coroutines.CoroutineScope

@Composable
private fun CustomRecordDeleteAction(
    traceId: String?,
    scope: CoroutineScope,
    traceRepo: TraceRepository,
    navController: NavHostController,
    context: Context,
    trashing: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    baseUpdatedAt: MutableLongState,
    formError: MutableState<String?>,
) {
    RecordBadLink(
        stringResource(R.string.form_delete),
        stringResource(R.string.form_delete_caption),
        {
            trashCustom(traceId, scope, trashing, saving, traceRepo, context, baseUpdatedAt, navController, formError)
        },
        "action_record_delete",
    )
}
