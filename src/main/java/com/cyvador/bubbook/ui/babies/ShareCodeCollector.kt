/*
 * Forwards each share code emitted by a flow, including null, to the form's
 * applyObservedShareCode.
 */
package com.cyvador.bubbook.ui.babies

import kotlinx.coroutines.flow.FlowCollector

/** 把观察到的共享码交给编辑表单处理。 */
private class ShareCodeCollector(
    private val form: BabyEditFormState,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        form.applyObservedShareCode(value)
    }
}
