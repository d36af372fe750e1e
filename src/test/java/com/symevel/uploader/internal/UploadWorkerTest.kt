package com.symevel.uploader.internal

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.WorkInfo
import com.google.gson.JsonObject
import com.symevel.uploader.TestApp
import com.symevel.uploader.internal.gson.gson
import com.symevel.uploader.models.UploadingInfo
import com.symevel.uploader.models.User
import com.symevel.uploader.models.response.CreateViewResponse
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    private val app = TestApp()
    private val notifications = shadowOf(app.context.getSystemService(NotificationManager::class.java))

    @After
    fun tearDown() = app.close()

    /**
     * Finds a work by its file path tag; single throws if no work, or more than one, carries it.
     */
    private fun List<WorkInfo>.upload(path: String) = single { path in it.tags }

    /**
     * takeRequest hands back recorded requests in arrival order and blocks until one is there.
     */
    private fun nextRequestBody() = gson.fromJson(app.backEnd.server.takeRequest().body.readUtf8(), JsonObject::class.java)

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun imageUploadCreatesAnInternalView() {
        val image = app.file("photo.jpg", 3000)
        val work = app.run(MediaObjectOperations.Builder().addImage(image.path).setAdsId("ad-1")).upload(image.path)

        assertEquals(WorkInfo.State.SUCCEEDED, work.state)
        val view = gson.fromJson(work.outputData.getString(UploadWorker.UPLOAD_MEDIA_OBJECTS_RESULT), CreateViewResponse::class.java)
        assertEquals("ad-1", view.adId)
        val stored = app.backEnd.media.getValue("1")
        // An image is stored under the Sonata image provider name, and its bytes reach the server
        // unchanged.
        assertEquals("sonata.media.provider.image", stored.providerName)
        assertArrayEquals(image.readBytes(), stored.bytes)
        // Skips the multipart media request so that the next read gets the view request.
        app.backEnd.server.takeRequest()
        val request = nextRequestBody()
        // An internal view uses the one uploaded media both as canvas and as overlay.
        assertEquals("/api/media/1", request["canvas"].asString)
        assertEquals("/api/media/1", request["overlay"].asString)
        // Once an image upload has finished, id 11 shows nothing and id 21 holds the status text;
        // the video test finds its status under 22 instead.
        assertNull(notifications.getNotification(11))
        assertEquals("Upload finished", notifications.getNotification(21).text())
    }

    @Test
    fun videoUploadCreatesAnExternalView() {
        val video = app.file("clip.mp4", 3000)
        val work = app.run(MediaObjectOperations.Builder().addVideo(video.path).setAdsId("ad-2").setBackgroundFree(true)).upload(video.path)

        assertEquals(WorkInfo.State.SUCCEEDED, work.state)
        assertEquals("ad-2", gson.fromJson(work.outputData.getString(UploadWorker.UPLOAD_MEDIA_OBJECTS_RESULT), CreateViewResponse::class.java).adId)
        // A video is stored under a different provider name and gets an external view keyed on
        // sourceMedia, with backgroundFree coming from setBackgroundFree(true).
        assertEquals("Application\\Sonata\\MediaBundle\\Provider\\VideoProvider", app.backEnd.media.getValue("1").providerName)
        app.backEnd.server.takeRequest()
        val request = nextRequestBody()
        assertEquals("/api/media/1", request["sourceMedia"].asString)
        assertTrue(request["backgroundFree"].asBoolean)
        assertEquals("Upload finished", notifications.getNotification(22).text())
    }

    @Test
    fun logoUploadSetsTheUsersLogoWithoutAView() {
        val logo = app.file("logo.jpg", 1000)
        // No ad id is set here; with setLogoFlag, the uploaded image goes to PUT /api/users/me
        // instead of a view, and the work's output is the User JSON.
        val work = app.run(MediaObjectOperations.Builder().addImage(logo.path).setLogoFlag()).upload(logo.path)

        assertEquals(WorkInfo.State.SUCCEEDED, work.state)
        val user = gson.fromJson(work.outputData.getString(UploadWorker.UPLOAD_MEDIA_OBJECTS_RESULT), User::class.java)
        assertEquals("1", user.logo!!.id)
        app.backEnd.server.takeRequest()
        assertEquals("/api/media/1", nextRequestBody()["logo"].asString)
        // Exactly two requests reach the server, the media upload and the user update, so no view
        // is created.
        assertEquals(2, app.backEnd.server.requestCount)
    }

    @Test
    fun refusedUploadFailsWithTheErrorInTheStatusNotification() {
        app.preferences.edit().remove("access_token").commit()
        val image = app.file("photo.jpg", 1000)
        val work = app.run(MediaObjectOperations.Builder().addImage(image.path).setAdsId("ad-1")).upload(image.path)

        assertEquals(WorkInfo.State.FAILED, work.state)
        // A failed work's output still names its ad id and whether the file was an image.
        assertEquals("ad-1", work.outputData.getString(UploadWorker.UPLOAD_AD_ID))
        assertTrue(work.outputData.getBoolean(UploadWorker.UPLOAD_WAS_IMAGE, false))
        assertTrue(app.backEnd.media.isEmpty())
        assertNull(notifications.getNotification(11))
        // The status notification shows the HTTP error message instead of "Upload finished".
        assertEquals("HTTP 401 Client Error", notifications.getNotification(21).text())

        // A later upload does not inherit the failed one's chain.
        app.preferences.edit().putString("access_token", "token").commit()
        val retry = app.run(MediaObjectOperations.Builder().addImage(image.path).setAdsId("ad-1")).upload(image.path)
        // Under APPEND_OR_REPLACE, a unique chain whose last work failed is replaced rather than
        // appended to, so the retry does not fail along with its old parent.
        assertEquals(WorkInfo.State.SUCCEEDED, retry.state)
    }

    @Test
    fun runningUploadsBroadcastTheirProgress() {
        val received = ArrayList<UploadingInfo>()
        // Progress arrives as UploadingInfo JSON under UPLOAD_MEDIA_VIEW, delivered on the main
        // looper that TestApp.run keeps idling.
        LocalBroadcastManager.getInstance(app.context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received += gson.fromJson(intent.getStringExtra(MediaObjectOperations.UPLOAD_MEDIA_VIEW), UploadingInfo::class.java)
            }
        }, IntentFilter(MediaObjectOperations::class.java.simpleName))
        // The progress stub's last refresh time starts at 0, so it reports after the first write.
        // With 300 000 bytes, that first report comes before the whole body is written.
        val image = app.file("photo.jpg", 300_000)
        val video = app.file("clip.mp4", 300_000)
        app.run(MediaObjectOperations.Builder().addImage(image.path).addVideo(video.path).setAdsId("ad-3"))

        assertTrue(received.all { it.adId == "ad-3" })
        val (images, videos) = received.partition { it.isImage }
        // The last report of each file comes after its whole body has been written.
        assertEquals(100, images.last().progress)
        assertEquals(100, videos.last().progress)
        assertTrue(images.first().progress!! < 100)
    }
}
