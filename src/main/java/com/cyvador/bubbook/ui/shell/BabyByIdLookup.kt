/*
 * Looks up the baby named by a widget launch's babyId. UUID.fromString throws
 * IllegalArgumentException when babyId is not a valid UUID string.
 */
package com.cyvador.bubbook.ui.shell

import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.ui.widgets.WidgetLaunch
import java.util.UUID

private class BabyByIdLookup(
    private val repository: BabyRepository,
    private val pending: WidgetLaunch.Pending,
) {
    suspend operator fun invoke() =
        repository.getBabyById(UUID.fromString(pending.babyId))
}
