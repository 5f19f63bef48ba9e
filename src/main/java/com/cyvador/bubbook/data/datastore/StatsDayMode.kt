/*
 * Two day-boundary modes; parseStatsDayMode maps stored strings onto them.
 */
package com.cyvador.bubbook.data.datastore

/** 统计日界模式：midnight（null、"midnight" 或 "long_sleep"）、clock（"clock"）。 */
enum class StatsDayMode {
    Midnight,
    Clock,
}
