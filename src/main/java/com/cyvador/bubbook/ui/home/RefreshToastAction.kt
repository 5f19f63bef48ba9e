/*
 * The three follow-up actions a refresh toast can carry.
 */
package com.cyvador.bubbook.ui.home

enum class RefreshToastAction {
    None,
    Membership,
    Login,
}
