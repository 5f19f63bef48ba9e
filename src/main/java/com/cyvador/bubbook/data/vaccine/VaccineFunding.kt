/*
 * Two funding kinds: a vaccine is either FREE or SELF_PAID.
 */
package com.cyvador.bubbook.data.vaccine

enum class VaccineFunding {
    FREE,
    SELF_PAID
}
