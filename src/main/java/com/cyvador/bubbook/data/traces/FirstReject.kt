package com.cyvador.bubbook.data.traces

/**
 * 首次能力录入被拒的原因。
 */
enum class FirstReject { Empty, Length }
