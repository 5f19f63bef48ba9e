/*
 * Bucket names passed as the bucket argument of object storage calls.
 */
package com.cyvador.bubbook.data.cloud

/** 对象存储桶名集中管理。 */
object CloudBuckets {
    const val BABY_AVATARS = "baby-avatars"
    const val SOOTHE_RECORDINGS = "soothe-recordings"
    const val TRACE_PHOTOS = "trace-photos"
    const val DIAGNOSTICS = "diagnostics"
}
