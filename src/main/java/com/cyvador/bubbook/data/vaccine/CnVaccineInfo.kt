package com.cyvador.bubbook.data.vaccine

import androidx.annotation.StringRes

/**
 * Static metadata for China vaccines — disease, funding, price.
 */
data class CnVaccineInfo(
    val funding: VaccineFunding,
    /** Lower bound of the price range. */
    val priceMin: Int?,
    /** Upper bound of the price range. */
    val priceMax: Int?,
    @param:StringRes val diseaseRes: Int,
    @param:StringRes val tipRes: Int,
)
