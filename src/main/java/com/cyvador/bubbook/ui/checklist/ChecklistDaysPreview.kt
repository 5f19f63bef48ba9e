package com.cyvador.bubbook.ui.checklist

/** 每隔首次日子的草案预览：[text] 主预览句；[passed] 非 null＝已过说明。 */
data class ChecklistDaysPreview(val text: String, val passed: String?)
