/*
 * Fixed limits for soothe recordings and the checks that enforce them; each check throws
 * IllegalStateException with a user-facing message.
 */
package com.cyvador.bubbook.data.soothe

/**
 * 安抚自录音的硬约束。
 */
object SootheRecordingLimits {
    /** 单条上限 90 秒。 */
    const val MAX_DURATION_MS: Long = 90_000L

    /** 单条下限 1 秒。 */
    const val MIN_DURATION_MS: Long = 1_000L

    /** 单条文件大小上限 ~400KB。 */
    const val MAX_BYTES: Long = 400_000L

    /** 最多 5 条自录音。 */
    const val MAX_COUNT: Int = 5

    /** 名称最多 10 个字符。 */
    const val NAME_MAX_CHARS: Int = 10

    // 录制参数
    const val SAMPLE_RATE_HZ: Int = 16_000
    const val BIT_RATE: Int = 32_000
    const val CHANNELS: Int = 1

    /** 本地存放子目录 + Storage 桶名。 */
    const val LOCAL_SUBDIR: String = "soothe-recordings"
    const val BUCKET: String = "soothe-recordings"

    /** 录音落地前的硬校验：时长 [1s,90s]、非空、≤400KB。 */
    fun requireSavable(durationMs: Long, sizeBytes: Long) {
        // Both duration bounds are inclusive: 1000 and 90000 ms pass, while 999 and 90001 fail.
        check(durationMs >= MIN_DURATION_MS) { "录音太短" }
        check(durationMs <= MAX_DURATION_MS) { "录音超过90秒" }
        check(sizeBytes > 0) { "录音文件为空" }
        check(sizeBytes <= MAX_BYTES) { "录音文件过大" }
    }

    /** 名称校验：非空、≤10 字符。返回去空白后的名称。 */
    fun requireName(raw: String): String {
        // Length is counted after trimming, so "  宝宝睡觉  " has length 4 and passes.
        val trimmed = raw.trim()
        check(trimmed.isNotEmpty()) { "请填写录音名称" }
        check(trimmed.length <= NAME_MAX_CHARS) { "名称最多${NAME_MAX_CHARS}个字" }
        return trimmed
    }

    /** 默认名：从 1 起第一个未被占用的"录音n"。 */
    fun defaultName(existingNames: Collection<String>): String {
        var n = 1
        // Example: with 录音1 and 录音3 taken, the loop stops at n = 2 and returns 录音2.
        while (existingNames.contains("录音$n")) n++
        return "录音$n"
    }

    /** 超上限校验：已有 [activeCount] 条时是否还能再加一条。 */
    fun requireRoomForAnother(activeCount: Int) {
        // With 4 active recordings this passes; at 5 it throws, because 5 equals MAX_COUNT.
        check(activeCount < MAX_COUNT) { "最多${MAX_COUNT}条录音" }
    }
}
