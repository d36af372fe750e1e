package com.symevel.uploader

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.symevel.uploader.internal.MediaObjectOperations
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * An app's use of the library, against the back-end stand-in: run it with
 * `mvn -B test -Dtest=UploadExample`.
 */
@RunWith(RobolectricTestRunner::class)
class UploadExample {

    @Test
    fun uploadAnImageAndAVideoForOneAd() {
        val app = TestApp()
        // The receiver listens on the action named by MediaObjectOperations' simple class name,
        // and each broadcast carries its payload as a string extra under UPLOAD_MEDIA_VIEW.
        LocalBroadcastManager.getInstance(app.context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) =
                println("broadcast ${intent.action}: ${intent.getStringExtra(MediaObjectOperations.UPLOAD_MEDIA_VIEW)}")
        }, IntentFilter(MediaObjectOperations::class.java.simpleName))

        val operations = MediaObjectOperations.Builder()
            .addImage(app.file("photo.jpg", 200_000).path)
            .addVideo(app.file("clip.mp4", 500_000).path)
            .setAdsId("ad-42")
        // The list comes from the last continuation's workInfos, which cover the watch_wifi head
        // as well as both uploads.
        app.run(operations).forEach { println("work ${it.tags}: ${it.state} ${it.outputData.keyValueMap}") }

        app.context.getSystemService(NotificationManager::class.java)!!.activeNotifications.forEach {
            println("notification ${it.id}: ${it.notification.extras.getString(Notification.EXTRA_TITLE)} - ${it.notification.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        app.close()
    }
}
