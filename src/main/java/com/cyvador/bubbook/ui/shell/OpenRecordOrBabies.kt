/*
 * Exactly one action happens per call. Branch order matters: the missing baby, "vaccine" and
 * custom preference keys must be caught before the generic type branch would treat them as plain
 * record types.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.datastore.isCustomRecordTypePrefKey
import com.cyvador.bubbook.ui.custom.CustomTimer
import com.cyvador.bubbook.ui.navigation.Routes
import com.cyvador.bubbook.ui.record.liveFormTraceId

/**
 * 无宝宝时跳到宝宝列表，否则按类型打开疫苗计划、记录页或弹出底部添加菜单。
 */
internal fun openRecordOrBabies(
    baby: BabyEntity?,
    navController: NavHostController,
    type: String?,
    addSheet: AddSheetState,
    customTypes: State<List<CustomRecordTypeEntity>>,
) {
    if (baby == null) {
        navController.navigate("babies")
        return
    }
    if (type == "vaccine") {
        navController.navigate("vaccine-plan")
        return
    }
    // A custom key is matched against the loaded list by id string; a missing entry throws instead
    // of navigating.
    if (type != null && isCustomRecordTypePrefKey(type)) {
        val ct = customTypes.value.find { it.id.toString() == type }
        checkNotNull(ct) { "首页快捷的自定义类型不存在" }
        val kt = ct
        val live = CustomTimer.state.value
        // The live timer's trace id is reused only when its session is kept and belongs to this
        // same type and baby, so reopening resumes that session; otherwise traceId is null.
        val reuse = live.shouldKeepSession() &&
            live.customTypeId == kt.id.toString() &&
            live.sessionBabyId == baby.id.toString()
        navController.navigate(
            Routes.record(
                "custom",
                traceId = if (reuse) live.sessionTraceId else null,
                babyId = baby.id.toString(),
                customTypeId = kt.id.toString(),
            ),
        )
    } else if (type == "custom") {
        // A bare "custom" type depends on the live timer's type id; without one, the call throws.
        val customTypeId = CustomTimer.state.value.customTypeId
        if (customTypeId.isNullOrBlank()) error("自定义计时缺少类型")
        val babyIdStr = baby.id.toString()
        val traceId = liveFormTraceId("custom", babyIdStr)
        navController.navigate(Routes.record("custom", traceId, babyIdStr, customTypeId))
    } else if (type != null) {
        val babyIdStr = baby.id.toString()
        val traceId = liveFormTraceId(type, babyIdStr)
        navController.navigate(Routes.record(type, traceId, babyIdStr))
    } else {
        addSheet.show()
    }
}
