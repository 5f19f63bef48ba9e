/*
 * Three fixed vaccine categories; their declaration order sets their ordinals.
 */
package com.cyvador.bubbook.data.vaccine

enum class VaccineCategory {
    ROUTINE,
    HIGH_RISK,
    SHARED_DECISION
}
