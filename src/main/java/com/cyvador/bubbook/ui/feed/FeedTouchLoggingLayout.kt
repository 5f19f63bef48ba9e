/*
 * Wraps overlay content in a FrameLayout that uses the FeedOverlayService as its Context and
 * offers each touch event to onTouch before any child sees it.
 */
package com.cyvador.bubbook.ui.feed

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * 触摸拦截层
 *
 * 通过 dispatchTouchEvent 拦截：onTouch 返回 true 时消费事件，否则按常规分发。
 */
class FeedTouchLoggingLayout(
    service: FeedOverlayService,
    private val onTouch: (MotionEvent) -> Boolean
) : FrameLayout(service) {

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Because this runs in dispatchTouchEvent, a true result also skips onInterceptTouchEvent
        // and all child dispatch for that event.
        return if (onTouch(ev)) {
            true
        } else {
            super.dispatchTouchEvent(ev)
        }
    }
}
