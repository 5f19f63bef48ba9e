/*
 * Result of deleteObject. Failed carries the underlying exception for the caller to handle.
 */
package com.cyvador.bubbook.data.cloud

/** 对象删除结果：区分"不存在"（幂等成功）与"真实失败"。 */
sealed interface ObjectDelete {
    data object Deleted : ObjectDelete
    data object NotFound : ObjectDelete
    data class Failed(val error: Exception) : ObjectDelete
}
