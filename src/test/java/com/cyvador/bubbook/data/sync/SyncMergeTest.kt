/*
 * Pins down SyncMerge.shouldApplyRemote. A clean local row takes the cloud row even when the cloud
 * stamp is older, 2000 against 1000. A dirty local row gives way only to a strictly newer stamp,
 * so 1001 over 1000 applies, while equal stamps keep the local edit.
 */
package com.cyvador.bubbook.data.sync

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SyncMergeTest {
    @Test
    fun newerCloudRowWinsOtherwiseDirtyLocalStays() {
        assertTrue(SyncMerge.shouldApplyRemote(localDirty = false, localUpdatedAt = 2_000L, remoteUpdatedAt = 1_000L))
        assertTrue(SyncMerge.shouldApplyRemote(localDirty = true, localUpdatedAt = 1_000L, remoteUpdatedAt = 1_001L))
        assertFalse(SyncMerge.shouldApplyRemote(localDirty = true, localUpdatedAt = 1_000L, remoteUpdatedAt = 1_000L))
        assertFalse(SyncMerge.shouldApplyRemote(localDirty = true, localUpdatedAt = 2_000L, remoteUpdatedAt = 1_000L))
    }
}
