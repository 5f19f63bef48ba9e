/*
 * Defines the four UI languages plus a follow-system entry, each with a locale tag, a self-named
 * label and a test key.
 */
package com.cyvador.bubbook.data.datastore

/**
 * 应用 UI 语言。
 *
 * [tag] 是 BCP-47 标签（如 "zh-CN" / "en" / "ja" / "ko"），空串表示跟随系统。
 * [nativeName] 始终用目标语言写就（不跟随当前 locale），用在设置面板上方便用户找到自己的语言。
 */
enum class AppLanguage(
    val tag: String,
    val nativeName: String,
    /** 供测试用的稳定 key。*/
    val testTagKey: String,
) {
    Zh("zh-CN", "简体中文", "zh"),
    En("en", "English", "en"),
    Ja("ja", "日本語", "ja"),
    Ko("ko", "한국어", "ko"),

    /**
     * 跟随系统——空 tag，等价于空的应用 locale 列表。不在 [selectable] 中列出。
     */
    System(tag = "", nativeName = "", testTagKey = "system");

    /**
     * 是否启用手写体（仅中文启用）。
     */
    val usesSketchText: Boolean get() = this == Zh

    /**
     * This is a written-out list, so a new language entry must also be added here to appear in the
     * UI.
     */
    companion object {
        /** UI 上可见的语言档位——所有 enum 项减去 System。 */
        val selectable: List<AppLanguage> = listOf(Zh, En, Ja, Ko)
    }
}
