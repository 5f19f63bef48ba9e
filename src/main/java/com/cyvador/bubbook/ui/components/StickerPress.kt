package com.cyvador.bubbook.ui.components

/**
 * 贴纸按压状态。
 *
 * - Idle：静止
 * - Down：按住
 * - Boing：松手后的回弹
 */
enum class StickerPress { Idle, Down, Boing }
