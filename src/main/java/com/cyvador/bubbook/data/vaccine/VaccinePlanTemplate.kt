/*
 * Exposes a plan id, an Int sourceRes and the plan's template doses.
 */
package com.cyvador.bubbook.data.vaccine

interface VaccinePlanTemplate {
    val planId: String
    val sourceRes: Int
    val doses: List<VaccineTemplateDose>
}
