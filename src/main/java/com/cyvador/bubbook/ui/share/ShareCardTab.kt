/*
 * Lists the share card tabs, from a custom card through growth.
 */
package com.cyvador.bubbook.ui.share

enum class ShareCardTab { Custom, Today, Week, Month, Growth }
