/*
 * Four sticker states: Normal, Live, Locked and Empty.
 */
package com.cyvador.bubbook.ui.components.sketch

enum class StickerState { Normal, Live, Locked, Empty }
