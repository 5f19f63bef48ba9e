package com.cyvador.bubbook.data.update

/** 展示口径只有这两种。 */
enum class ChangelogPlatform { Android, Ios }
