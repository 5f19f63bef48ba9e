package com.cyvador.bubbook.data.cloud

/** 等值条件：列名 == 值。 */
data class CloudEq(val column: String, val value: Any)
