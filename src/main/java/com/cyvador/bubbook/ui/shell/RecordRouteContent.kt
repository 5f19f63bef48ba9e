/*
 * Sends the record destination to one of three form screens based on the "type" navigation
 * argument. It first parses the entry's other optional arguments. Both non-diary branches build a
 * leave callback that forwards a LiveLeaveState to notifyLiveLeaveHint, along with the shared
 * toast job and message state.
 */
package com.cyvador.bubbook.ui.shell

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvador.bubbook.ui.custom.CustomRecordFormScreen
import com.cyvador.bubbook.ui.navigation.requireRecordType
import com.cyvador.bubbook.ui.record.DiaryFormScreen
import com.cyvador.bubbook.ui.record.LiveLeaveState
import com.cyvador.bubbook.ui.record.RecordFormScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Record 类目分发：
 * - diary  → [DiaryFormScreen]
 * - custom → [CustomRecordFormScreen]
 * - 其余   → [RecordFormScreen]
 */
internal class RecordRouteContent(
    private val statusTop: Dp,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val context: Context,
    private val liveLeaveToastJob: MutableState<Job?>,
    private val liveLeaveToast: MutableState<String?>,
) {
    /**
     * A missing "type" argument throws from error() before requireRecordType runs, so each branch
     * below always receives a non-null type.
     */
    @Composable
    operator fun invoke(
        transScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // 缺少 type 参数时直接报错，否则经 requireRecordType 校验
        val type = requireRecordType(
            backStackEntry.arguments?.getString("type")
                ?: error("record 路由缺少 type"),
        )
        // takeIf turns an empty argument into null, so a blank traceId is treated the same as an
        // absent one.
        val traceId = backStackEntry.arguments?.getString("traceId")
            ?.takeIf { it.isNotEmpty() }
        val formBabyId = backStackEntry.arguments?.getString("babyId")
            ?.takeIf { it.isNotEmpty() }
        // customTypeId reaches only the custom form. bottleMl and stockShort reach only the
        // built-in form.
        val customTypeId = backStackEntry.arguments?.getString("customTypeId")
            ?.takeIf { it.isNotEmpty() }
        // 预填奶量（缺省或非数字时为 null）
        val initialBottleMl = backStackEntry.arguments?.getString("bottleMl")?.toIntOrNull()
        // stockShort 参数为 "1" 时为 true
        val initialStockShort = backStackEntry.arguments?.getString("stockShort") == "1"
        // Only top padding is applied here, unlike the home route, which also reserves bottom tab
        // space.
        PageFrame(backStackEntry.id, modifier = Modifier.padding(top = statusTop)) {
            // type is compared as a literal string, so every value other than "diary" and "custom"
            // falls through to RecordFormScreen.
            if (type == "diary") {
                DiaryFormScreen(navController, traceId, formBabyId)
            } else if (type == "custom") {
                // 离开活动记录时的提示回调
                val onLeaveCustom = remember(scope, context) {
                    { st: LiveLeaveState ->
                        notifyLiveLeaveHint(scope, context, liveLeaveToastJob, liveLeaveToast, st)
                    }
                }
                // The diary branch has no leave callback, while this branch and the built-in
                // branch each pass one.
                CustomRecordFormScreen(
                    navController,
                    traceId,
                    formBabyId,
                    customTypeId,
                    onLeaveCustom,
                )
            } else {
                // remember is keyed on scope and context only, so the lambda is rebuilt when
                // either changes. The toast job and message holders are captured from fields.
                val onLeaveBuiltIn = remember(scope, context) {
                    { st: LiveLeaveState ->
                        notifyLiveLeaveHint(scope, context, liveLeaveToastJob, liveLeaveToast, st)
                    }
                }
                // The validated type is passed through, so a single form screen serves every
                // built-in record type.
                RecordFormScreen(
                    navController,
                    type,
                    traceId,
                    formBabyId,
                    initialBottleMl,
                    initialStockShort,
                    onLeaveBuiltIn,
                )
            }
        }
    }
}
