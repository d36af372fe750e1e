/*
 * Adapts files and media ids to UploadApi calls. The upload methods wrap a file as a multipart
 * part named binaryContent with a fixed media type (video/mp4 or image/jpeg, whatever the file
 * holds) and send it alongside a fixed text/plain provider name. The view methods turn a media id
 * into a path, so id 42 becomes /api/media/42.
 */
package com.symevel.uploader.internal

import com.symevel.uploader.UploadApi
import com.symevel.uploader.models.Media
import com.symevel.uploader.models.request.CreateLogoViewRequest
import com.symevel.uploader.models.request.CreateViewRequest
import io.reactivex.Single
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * uploadApi is a var, so the API client can be swapped after construction.
 */
class UploadService(var uploadApi: UploadApi) {

    fun uploadExternalVideo(video: File): Single<Media> {

        val binaryContent = prepareFilePart(video, "video/mp4")
        val providerName = RequestBody.create("text/plain".toMediaTypeOrNull(),
            "Application\\Sonata\\MediaBundle\\Provider\\VideoProvider")

        return uploadApi.uploadExternalVideo(providerName, binaryContent)
    }

    fun uploadInternalImage(image: File): Single<Media> {

        val binaryContent = prepareFilePart(image, "image/jpeg")
        val providerName = RequestBody.create("text/plain".toMediaTypeOrNull(), "sonata.media.provider.image")

        return uploadApi.uploadInternalImage(providerName, binaryContent)
    }

    /**
     * backgroundFree defaults to false when the caller leaves it out.
     */
    fun createExternalView(adId: String, sourceMedia: String, useBackgroundFree: Boolean = false) = uploadApi.createExternalView(
        CreateViewRequest(adId = adId,
            backgroundFree = useBackgroundFree,
            sourceMedia = "/api/media/$sourceMedia"))

    /**
     * Uses the same media path for both the canvas and the overlay.
     */
    fun createInternalView(adId: String, sourceMedia: String) = uploadApi.createInternalView(
        CreateViewRequest(adId = adId,
            canvas = "/api/media/$sourceMedia",
            overlay = "/api/media/$sourceMedia"))

    fun createLogoView(sourceMedia: String) = uploadApi.createLogoView(CreateLogoViewRequest(logo = "/api/media/$sourceMedia"))

    private fun prepareFilePart(file: File, mediaType: String): MultipartBody.Part {

        return MultipartBody.Part.createFormData("binaryContent", file.name,
            RequestBody.create(mediaType.toMediaTypeOrNull(), file))
    }
}
