/*
 * Inspects the WorkContinuation that MediaObjectOperations.Builder builds, without letting any
 * upload run. It walks from the last continuation up through single parents to check the order of
 * the chain, its unique name and its policy. It then checks each upload's tags and input data.
 * Last, it enqueues the chain to see that the Wi-Fi head finishes while the upload behind it
 * waits.
 */
package com.symevel.uploader.internal

import androidx.work.ExistingWorkPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkContinuationImpl
import com.symevel.uploader.TestApp
import com.symevel.uploader.WifiConnectWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaObjectOperationsTest {
    private val app = TestApp()

    @After
    fun tearDown() = app.close()

    @Test
    fun buildChainsOneUploadPerFileBehindTheWifiWorker() {
        // addVideo(null) adds no work, so the chain holds one upload per non-null path: two here,
        // behind the head.
        val continuation = MediaObjectOperations.Builder()
            .addImage("a/photo.jpg").addVideo(null).addVideo("b/clip.mp4")
            .setAdsId("ad-1").setLogoFlag().setBackgroundFree(true)
            .build().continuation as WorkContinuationImpl

        // generateSequence stops at a continuation with no parent or more than one; reversing the
        // list puts the watch_wifi head first.
        val chain = generateSequence(continuation) { it.parents?.singleOrNull() }.toList().reversed()
        assertEquals("watch_wifi", chain.first().name)
        assertEquals(ExistingWorkPolicy.APPEND_OR_REPLACE, chain.first().existingWorkPolicy)
        assertEquals(listOf(WifiConnectWorker::class.java.name, UploadWorker::class.java.name, UploadWorker::class.java.name),
            chain.map { it.work.single().workSpec.workerClassName })
        val (image, video) = chain.drop(1).map { it.work.single() }
        // WorkManager tags every request with its worker class name, so that tag is taken out
        // first. What remains is the ad id, the file path that the tests later search by,
        // UPLOAD_LOGO from setLogoFlag, and the MediaObjectOperations tag.
        assertEquals(setOf("ad-1", "a/photo.jpg", "UPLOAD_LOGO", "MediaObjectOperations"), image.tags - UploadWorker::class.java.name)
        // The flags were set after both files were added, yet the video's input carries them, so
        // the builder applies them to every file when it builds.
        assertEquals(mapOf<String, Any>(MediaObjectOperations.ARG_FILE_PATH to "b/clip.mp4", MediaObjectOperations.ARG_MEDIA_TYPE to "EXTERNAL_VIDEO",
            MediaObjectOperations.ARG_ADS_ID to "ad-1", MediaObjectOperations.ARG_LOGO_FLAG to true, MediaObjectOperations.ARG_BACKGROUND_FLAG to true),
            video.workSpec.input.keyValueMap)

        continuation.enqueue()
        val states = WorkManager.getInstance(app.context).getWorkInfosForUniqueWork("watch_wifi").get().associate { it.id to it.state }
        assertEquals(WorkInfo.State.SUCCEEDED, states[chain[0].work.single().id])
        // ENQUEUED, not RUNNING: this test never marks the upload's constraints as met, unlike
        // TestApp.run.
        assertEquals(WorkInfo.State.ENQUEUED, states[image.id])
    }
}
