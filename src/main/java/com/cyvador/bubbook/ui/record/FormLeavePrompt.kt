/*
 * Lists the prompts the form can show when the user leaves it.
 */
package com.cyvador.bubbook.ui.record

internal enum class FormLeavePrompt { None, ConfirmLeave, ConfirmSaveManualEnd }
