package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.babies.BabyEntity

/** Whether the given baby is owned according to the repository. */
internal suspend fun HomeViewModel.checkOwnership(currentBaby: BabyEntity): Boolean =
    babyRepo.isOwner(currentBaby.id)
