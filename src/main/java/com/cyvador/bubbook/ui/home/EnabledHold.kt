package com.cyvador.bubbook.ui.home

/** A list of enabled types, tagged with the baby it belongs to. */
internal data class EnabledHold(val babyId: String?, val types: List<String>)
