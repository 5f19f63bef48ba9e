/*
 * Fetches a cloud object's bytes for one user, with session checks on both sides of the download.
 */
package com.cyvador.bubbook.data.sync

internal suspend fun SyncEngine.materializeCloudMediaBytes(userId: String, bucket: String, objectKey: String): ByteArray {
    ensureSession(userId)
    val data = cloud.downloadObject(bucket, objectKey)
    // The session is checked again once the download has finished.
    ensureSession(userId)
    return data
}
