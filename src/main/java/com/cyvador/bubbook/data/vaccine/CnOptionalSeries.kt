/*
 * Lists the optional vaccine series, each tagged with the colon-terminated key prefix its dose
 * keys start with.
 */
package com.cyvador.bubbook.data.vaccine

/**
 * Optional (自费疫苗) vaccine series.
 *
 * [prefix] = dose-key prefix including the trailing separator.
 */
enum class CnOptionalSeries(val prefix: String) {
    HIB("cn:hib:"),
    PCV13("cn:pcv13:"),
    ROTA("cn:rota:"),
    EV71("cn:ev71:"),
    VARICELLA("cn:varicella:"),
    FLU("cn:flu:"),
}
