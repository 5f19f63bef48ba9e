/*
 * Four theme modes; Schedule picks light or dark from the local time of day.
 */
package com.cyvador.bubbook.data.datastore

enum class AppearanceMode {
    Light,
    Dark,
    System,
    Schedule,
}
