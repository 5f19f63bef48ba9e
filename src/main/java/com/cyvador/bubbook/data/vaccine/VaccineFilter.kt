/*
 * Four filter choices, where ALL stands beside the three specific states.
 */
package com.cyvador.bubbook.data.vaccine

enum class VaccineFilter {
    PENDING,
    DONE,
    EXCLUDED,
    ALL
}
