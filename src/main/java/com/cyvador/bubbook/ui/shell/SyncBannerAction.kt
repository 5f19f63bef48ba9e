/*
 * Lists the actions a sync banner can offer.
 */
package com.cyvador.bubbook.ui.shell

enum class SyncBannerAction {
    Dismiss,
    OpenLogin,
}
