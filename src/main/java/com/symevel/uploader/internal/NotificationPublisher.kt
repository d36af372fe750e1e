/*
 * Posts and cancels upload notifications on a channel whose id is the app's package name.
 * createUploadNotification shows progress and, on Android O and later, creates that channel.
 * createStatusNotification posts a finished message on the same channel, and cancel removes either
 * kind by id. Reusing an id replaces the earlier notification, so a caller can go from progress to
 * status under one id.
 */
package com.symevel.uploader.internal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.BitmapFactory
import androidx.annotation.IntRange
import androidx.core.app.NotificationCompat
import com.symevel.uploader.R
import net.kibotu.resourceextension.ResourceExtensions

class NotificationPublisher(private val context: Context) {

    /**
     * Looked up on first use, so constructing a publisher does not touch the system service.
     */
    private val notificationManager by lazy { context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }

    /**
     * Shows an upload progress notification for the given file.
     *
     * @param fileName the name of the uploaded file shown in the title
     * @param id the notification id
     * @param progress the upload progress; null shows an indeterminate progress bar
     */
    fun createUploadNotification(fileName: String, id: Int, @IntRange(from = 0, to = 100) progress: Int? = null) {
        val notificationBuilder = NotificationCompat.Builder(context, context.packageName)
            .setSmallIcon(R.drawable.ic_file_upload_black_24dp)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))

        // A null progress gives an indeterminate bar, with 1 only as a filler value; progress 40
        // shows 40 of 100 and stays ongoing, while 100 makes the notification dismissible.
        val notification = notificationBuilder
            .setContentTitle(context.getString(R.string.notification_upload_progress, fileName))
            .setProgress(100, progress ?: 1, progress == null)
            .setOngoing(progress == null || progress < 100)
            .build()

        // Creating a channel that already exists does not duplicate it, so this step can repeat on
        // every call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(context.packageName, ResourceExtensions.getResString(R.string.channel_human_readable_title), NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(id, notification)
    }

    /**
     * Does not create the channel, so on Android O and later it relies on createUploadNotification
     * having run first.
     */
    fun createStatusNotification(message: String, fileName: String, id: Int) {

        val notificationBuilder = NotificationCompat.Builder(context, context.packageName)
            .setSmallIcon(R.drawable.ic_file_upload_black_24dp)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))

        val notification = notificationBuilder
            .setContentTitle(context.getString(R.string.notification_upload_progress, fileName))
            .setContentText(message)
            .setOngoing(false)
            .build()

        notificationManager.notify(id, notification)
    }

    /**
     * Cancels the notification by id.
     *
     * @param id the notification id
     */
    fun cancel(id: Int) = notificationManager.cancel(id)
}
