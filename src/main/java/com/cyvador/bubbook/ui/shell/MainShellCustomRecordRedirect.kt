/*
 * Opens the record screen for a chosen custom record type. When no current baby resolves, it sends
 * the user to the babies screen and stops there.
 */
package com.cyvador.bubbook.ui.shell

import androidx.navigation.NavHostController

import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.ui.custom.CustomTimer
import com.cyvador.bubbook.ui.navigation.Routes

/** 点击自定义项：确认宝宝 + 复用进行中的自定义会话，否则开新会话 */
internal suspend fun onCustomTypeChosen(
    babyRepository: BabyRepository,
    navController: NavHostController,
    customType: CustomRecordTypeEntity,
) {
    val baby = babyRepository.resolveCurrentBaby()
    if (baby == null) {
        navController.navigate("babies")
        return
    }
    val timerState = CustomTimer.state.value
    // The old trace is reused only when CustomTimer says its session should be kept and that
    // session belongs to this same type and baby. Ids are compared as strings, so type id 7
    // matches a customTypeId of "7".
    val sameSession =
        timerState.shouldKeepSession() &&
            timerState.customTypeId == customType.id.toString() &&
            timerState.sessionBabyId == baby.id.toString()
    val trace = if (sameSession) timerState.sessionTraceId else null
    navController.navigate(
        Routes.record(
            type = "custom",
            traceId = trace,
            babyId = baby.id.toString(),
            customTypeId = customType.id.toString(),
        ),
    )
}
