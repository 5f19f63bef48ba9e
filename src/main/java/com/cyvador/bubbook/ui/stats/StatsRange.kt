/*
 * Lists the date ranges that stats can be shown for.
 */
package com.cyvador.bubbook.ui.stats

enum class StatsRange { TODAY, LAST_7, LAST_30, DAY, CUSTOM }
