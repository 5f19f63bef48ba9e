package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.babies.BabyEntity

/** Looks up the current baby entity (suspend). */
internal suspend fun HomeViewModel.lookupCurrentBaby(): BabyEntity? = babyRepo.resolveCurrentBaby()
