/*
 * Checks two things about NetworkModule.createUploadService. The token is read when each request
 * is sent, not when the service is created. Creation throws IllegalArgumentException when no base
 * URL is stored.
 */
package com.symevel.uploader.network

import com.symevel.uploader.TestApp
import com.symevel.uploader.models.request.CreateLogoViewRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkModuleTest {
    private val app = TestApp()

    @After
    fun tearDown() = app.close()

    @Test
    fun requestsCarryTheTokenStoredAtTheirTime() {
        val uploadApi = NetworkModule().createUploadService()
        app.preferences.edit().putString("access_token", "saved-later").commit()

        // test().await() blocks until the call completes, so takeRequest has a request to read.
        uploadApi.createLogoView(CreateLogoViewRequest("/api/media/7")).test().await()

        val request = app.backEnd.server.takeRequest()
        // createLogoView is sent as PUT /api/users/me.
        assertEquals("PUT /api/users/me HTTP/1.1", request.requestLine)
        assertEquals("Bearer saved-later", request.getHeader("Authorization"))
    }

    @Test
    fun anEmptyStoredBaseUrlIsRefused() {
        app.preferences.edit().remove(NetworkModule.UPLOAD_BASE_URL_KEY).commit()

        assertThrows(IllegalArgumentException::class.java) { NetworkModule().createUploadService() }
    }
}
