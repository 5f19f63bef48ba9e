/*
 * Known plan ids and helpers for choosing one.
 */
package com.cyvador.bubbook.data.vaccine

object VaccinePlanIds {
    const val CN = "cn"
    const val US = "us"
    val ALL = listOf(CN, US)

    /**
     * Returns planId unchanged, or throws IllegalStateException for an unknown id.
     */
    fun require(planId: String): String {
        check(planId in ALL) { "未知疫苗计划: $planId" }
        return planId
    }

    /**
     * Only an exact match counts: "EN" gives US, while "en-US" or null gives CN.
     */
    fun defaultForLanguage(language: String?): String =
        if (language.equals("en", ignoreCase = true)) US else CN
}
