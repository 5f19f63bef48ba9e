package com.cyvador.bubbook.data.traces

/**
 * Record type keys are stored as plain strings and compared by equality, so a new type also
 * belongs in declared.
 */
object TraceTypes {
    const val BREAST = "breast"
    const val BOTTLE = "bottle"
    const val PUMP = "pump"
    const val DIAPER = "diaper"
    const val GROWTH = "growth"
    const val SLEEP = "sleep"
    const val FOOD = "food"
    const val MEDICINE = "medicine"
    const val TONIC = "tonic"
    const val TEMPERATURE = "temperature"
    const val VACCINE = "vaccine"
    const val WALK = "walk"
    const val BATH = "bath"
    const val JAUNDICE = "jaundice"
    const val FIRST = "first"
    /**
     * A non-diary save is refused if the existing row has this type.
     */
    const val DIARY = "diary"
    const val CUSTOM = "custom"

    // All declared trace types.
    val declared = setOf(
        BREAST,
        BOTTLE,
        PUMP,
        DIAPER,
        GROWTH,
        SLEEP,
        FOOD,
        MEDICINE,
        TONIC,
        TEMPERATURE,
        VACCINE,
        WALK,
        BATH,
        JAUNDICE,
        FIRST,
        DIARY,
        CUSTOM,
    )
}
