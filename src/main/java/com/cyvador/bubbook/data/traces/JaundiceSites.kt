/*
 * Constant Chinese display names for the two preset sites, matching JaundiceSite's String name
 * field.
 */
package com.cyvador.bubbook.data.traces

/** 预置部位显示名（额头/胸口）。 */
object JaundiceSites {
    const val FOREHEAD = "额头"
    const val CHEST = "胸口"
}
