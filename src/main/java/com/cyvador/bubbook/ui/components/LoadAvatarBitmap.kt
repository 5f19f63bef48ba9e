package com.cyvador.bubbook.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

/** 读取头像位图（供对话框内裁剪画布使用） */
private suspend fun loadAvatarBitmap(context: Context, sourceUri: Uri): Bitmap = loadBitmapForCrop(context, sourceUri)
