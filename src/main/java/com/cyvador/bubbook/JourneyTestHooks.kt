/*
 * Holds process-wide test state in volatile fields, an optional beforeCreate callback and a bound
 * Application, which accepts uses to filter contexts between bind and unbind.
 */
package com.cyvador.bubbook

import android.app.Application
import android.content.Context

/**
 * 测试用钩子：可选的 beforeCreate 回调，以及当前绑定的 Application 身份。
 */
internal object JourneyTestHooks {
    @Volatile
    var beforeCreate: ((Application) -> Unit)? = null

    @Volatile
    private var current: Application? = null

    /** 记录当前绑定的 Application。 */
    fun bind(app: Application) {
        current = app
    }

    /** 清除绑定。 */
    fun unbind() {
        current = null
    }

    /** 未绑定时接受任意 context；已绑定时只接受属于该 Application 的 context。 */
    fun accepts(context: Context): Boolean {
        val bound = current ?: return true
        // The identity check passes a context only when its applicationContext is that exact bound
        // instance.
        return context.applicationContext === bound
    }
}
