/*
 * Packs every piece the trash handler needs into one object that can be passed as a plain () ->
 * Unit click callback. Because it is a data class, two instances holding equal fields compare
 * equal.
 */
package com.cyvador.bubbook.ui.record

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.traces.TraceEntity
import kotlinx.coroutines.CoroutineScope

/**
 * 「丢进回收站」的点击回调：转交给编辑页的 trash 逻辑。
 */
private data class DiaryTrashAction(
    private val scope: CoroutineScope,
    private val boundState: MutableState<TraceEntity?>,
    private val trashingState: MutableState<Boolean>,
    private val savingState: MutableState<Boolean>,
    private val viewModel: RecordFormViewModel,
    private val context: Context,
    private val navController: NavHostController,
    private val formErrorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Forwards the bound entry, the trashing, saving and error states, the view model, context
        // and navigation controller on the held scope.
        scope.diaryFormScreenTrash(
            boundState,
            trashingState,
            savingState,
            viewModel,
            context,
            navController,
            formErrorState
        )
    }
}
