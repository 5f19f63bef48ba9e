/*
 * Embeds the soothe card in the record form for the current baby, and sends membership requests to
 * the "membership" route.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.ui.soothe.SootheCard

@Composable
internal fun RecordFormSootheCard(
    navController: NavHostController,
    baby: MutableState<BabyEntity?>,
) {
    SootheCard(
        babyId = baby.value?.id,
        onOpenMembership = {
            navController.navigate("membership")
        },
    )
}
