/*
 * Fixed set of seven weather kinds, the last being Custom.
 */
package com.cyvador.bubbook.ui.components.sketch

enum class WeatherKind { Sunny, Cloudy, Overcast, Rain, Wind, Snow, Custom }
