/*
 * Drives one notification id through NotificationPublisher in the order an upload uses it. First
 * comes an indeterminate, ongoing progress notification, then a determinate one at 100, then a
 * status text, then cancel. Every call reuses id 5, so each replaces the one before.
 */
package com.symevel.uploader.internal

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationPublisherTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notificationManager = context.getSystemService(NotificationManager::class.java)!!
    private val publisher = NotificationPublisher(context)

    private fun shown(id: Int) = shadowOf(notificationManager).getNotification(id)

    @Test
    fun progressThenStatusReplaceEachOtherUntilCancelled() {
        // With no progress argument, the bar is indeterminate and the notification is ongoing. The
        // first call also registers a channel whose id is the package name.
        publisher.createUploadNotification("photo.jpg", 5)
        assertEquals("Uploading photo.jpg", shown(5).extras.getString(Notification.EXTRA_TITLE))
        assertTrue(shown(5).extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
        assertTrue(shown(5).flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Uploads", notificationManager.getNotificationChannel(context.packageName).name)

        // Passing 100 makes the bar determinate and clears the ongoing flag.
        publisher.createUploadNotification("photo.jpg", 5, 100)
        assertFalse(shown(5).extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
        assertEquals(100, shown(5).extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals(0, shown(5).flags and Notification.FLAG_ONGOING_EVENT)

        publisher.createStatusNotification("Upload finished", "photo.jpg", 5)
        assertEquals("Upload finished", shown(5).extras.getString(Notification.EXTRA_TEXT))
        // The status notification used the same id, so it replaced the progress one instead of
        // adding a second.
        assertEquals(1, notificationManager.activeNotifications.size)

        publisher.cancel(5)
        assertNull(shown(5))
    }
}
