package com.cyvador.bubbook.data.update

import java.io.IOException

/** 下载中断，包装底层的 IOException。 */
class DownloadInterrupted(cause: IOException) : IOException("下载中断", cause)
