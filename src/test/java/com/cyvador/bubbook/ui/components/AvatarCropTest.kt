package com.cyvador.bubbook.ui.components

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.reminders.app
import com.cyvador.bubbook.data.reminders.resetAppSingletons
import com.cyvador.bubbook.stubs.leaveStandIn
import com.cyvador.bubbook.stubs.standInForApp
import com.cyvador.bubbook.ui.AppDriver
import com.cyvador.bubbook.ui.babies.awaitSessionSettled
import com.cyvador.bubbook.ui.pocket.addBaby
import com.cyvador.bubbook.ui.stats.settle
import com.cyvador.bubbook.ui.stats.tap
import com.cyvador.bubbook.ui.stats.tapText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The baby avatar: the photo picker's answer opens the crop dialog, Done crops it, Save keeps it as the avatar. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AvatarCropTest {
    @After fun reset() = resetAppSingletons()

    @Test
    fun pickedPhotoIsCroppedAndSavedAsTheBabysAvatar() {
        awaitSessionSettled()
        val baby = addBaby()
        val picked = File(app().cacheDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        AppDriver().use { app ->
            app.tapText("Mia")
            app.tap("action_edit_${baby.id}")
            app.tap("action_baby_avatar")
            // The system photo picker answers the launch with the chosen image.
            app.scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            }
            // The preview shows once the image is decoded and the circle measured; then Done exports the crop.
            app.settle("the crop preview") { app.texts().any { it == "Final preview" } }
            app.tapText("Done")
            app.settle("the crop dialog closed") { app.texts().none { it == "Adjust photo" } }
            app.tap("action_baby_save")
            // Saving copies the cropped image into the app's avatars folder, named for the baby.
            app.settle("the avatar saved") { "/avatars/" in runBlocking { BabyRepository(app()).getBabyById(baby.id) }!!.avatarPath }
        }
        val saved = runBlocking { BabyRepository(app()).getBabyById(baby.id) }!!.avatarPath
        assertTrue(saved, "/avatars/${baby.id}-" in saved && File(saved).length() > 0)
    }

    @Test
    fun cropCoveringAWholeSquarePhotoLeavesThePhotoUsable() {
        // A 600 px square photo as the dialog decodes it, the crop circle over all of it: the export scales it to 512.
        val picked = File(app().cacheDir, "square.png").apply {
            outputStream().use { Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val photo = loadBitmapForCrop(app(), Uri.fromFile(picked))
        val circle = 300f
        val cropped = exportCroppedAvatar(app(), photo, AvatarCropLogic.baseCoverScale(600f, 600f, circle), 1f, 0f, 0f, circle)
        assertTrue(File(cropped.path!!).length() > 0)
        // The dialog keeps showing the photo (and a failed export is retried on it), so the export must not recycle it.
        assertFalse(photo.isRecycled)
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = standInForApp()

        @AfterClass @JvmStatic fun leave() = leaveStandIn()
    }
}
