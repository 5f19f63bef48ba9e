/*
 * Private IOException with a fixed message reporting that a font file failed verification.
 */
package com.cyvador.bubbook.data.fonts

import java.io.IOException

internal class FontIntegrityException : IOException("字体文件校验失败")
