/*
 * Checks a loaded row before an edit. A missing row is a plain error, while a deleted or newer row
 * throws TraceStaleException carrying that row. The deletion check runs first, so it wins over a
 * version mismatch.
 */
@file:JvmName("TraceStaleExceptionKt")

package com.cyvador.bubbook.data.traces

// Reject changes made from a stale or deleted snapshot. baseUpdatedAt is the
// updatedAt value the caller edited against; a mismatch means the row changed since. The latest
// row is carried along so the caller can surface a message and rebuild.
fun requireFreshLocalTrace(trace: TraceEntity?, baseUpdatedAt: Long): TraceEntity {
    if (trace == null) error("记录不存在或已被删除")
    if (trace.deleted) {
        throw TraceStaleException("该记录已被删除，请返回列表", trace)
    }
    if (trace.updatedAt != baseUpdatedAt) {
        throw TraceStaleException("该记录已被更新，请确认最新内容后再修改", trace)
    }
    return trace
}
