package com.cyvador.bubbook.ui.components.sketch

// 一片碎纸的出生参数；飞行轨迹由 AppMotion.confetti* 用回合内进度复算。
internal class ConfettiPiece(
    val colorIndex: Int,
    val widthDp: Float,
    val heightDp: Float,
    val circle: Boolean,
    val dx: Float,
    val up: Float,
    val drop: Float,
    val rot: Float,
    val durationMs: Int,
)
