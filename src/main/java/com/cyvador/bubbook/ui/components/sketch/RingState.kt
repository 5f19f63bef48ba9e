package com.cyvador.bubbook.ui.components.sketch

/** Ring visual state. */
enum class RingState { Idle, Running, Paused }
