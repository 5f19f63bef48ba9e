package com.cyvador.bubbook.data.vaccine

/**
 * How the 5价/4价 combo block is currently configured.
 */
enum class CnComboMode { FREE, TETRA, PENTA }
