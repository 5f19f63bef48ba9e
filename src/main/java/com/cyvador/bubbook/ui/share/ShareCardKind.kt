/*
 * What a share poster shows: one day, a week, a month, or the growth curve.
 */
package com.cyvador.bubbook.ui.share

enum class ShareCardKind { Today, Week, Month, Growth }
