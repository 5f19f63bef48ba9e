/*
 * The two page navigation choices: going back or closing.
 */
package com.cyvador.bubbook.ui.components.sketch

enum class PageNav {
    Back,
    Close,
}
