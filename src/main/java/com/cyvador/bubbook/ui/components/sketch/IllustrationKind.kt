/*
 * Names every illustration kind; food categories borrow their fills from Food, Drop, Bottle and
 * Growth.
 */
package com.cyvador.bubbook.ui.components.sketch

enum class IllustrationKind {
    Baby,
    Drop,
    Bottle,
    Diaper,
    Poop,
    DiaperMixed,
    Moon,
    Sun,
    Stroller,
    Pump,
    Growth,
    Food,
    Medicine,
    Tonic,
    Temperature,
    Vaccine,
    Bath,
    Box,
    Checklist,
}
