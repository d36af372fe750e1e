/*
 * Declares the Retrofit endpoints that the upload flow calls: two multipart uploads that each
 * return a Media, then requests that turn uploaded media into views or set the user's logo. Every
 * call carries a fixed Authorization header and returns an RxJava Single, so nothing is sent until
 * the Single is subscribed.
 */
package com.symevel.uploader

import com.symevel.uploader.models.Media
import com.symevel.uploader.models.User
import com.symevel.uploader.models.request.CreateLogoViewRequest
import com.symevel.uploader.models.request.CreateViewRequest
import com.symevel.uploader.models.response.CreateViewResponse
import io.reactivex.Single
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Streaming

/**
 * Upload Interface
 */
interface UploadApi {

    /**
     * Uploads an external video file
     */
    @Streaming
    @Headers("Authorization: Bearer")
    @Multipart
    @POST("api/media_objects")
    fun uploadExternalVideo(
        @Part("providerName") providerName: RequestBody,
        @Part binaryContent: MultipartBody.Part
    ): Single<Media>

    /**
     * Uploads an internal image file
     */
    @Streaming
    @Headers("Authorization: Bearer")
    @Multipart
    @POST("api/media_objects")
    fun uploadInternalImage(
        @Part("providerName") providerName: RequestBody,
        @Part binaryContent: MultipartBody.Part
    ): Single<Media>

    /**
     * The leading slash makes Retrofit resolve this path from the host root, while the relative
     * media_objects path keeps any path of the base URL.
     */
    @Headers("Authorization: Bearer")
    @POST("/api/internal_views")
    fun createInternalView(@Body data: CreateViewRequest): Single<CreateViewResponse>

    /**
     * Takes the same request body as createInternalView, but posts it to the v2 external views
     * path.
     */
    @Headers("Authorization: Bearer")
    @POST("/api/v2/external_views")
    fun createExternalView(@Body data: CreateViewRequest): Single<CreateViewResponse>

    /**
     * Despite its name, this updates the current user with a PUT and emits the updated User.
     */
    @Headers("Authorization: Bearer")
    @PUT("/api/users/me")
    fun createLogoView(@Body data: CreateLogoViewRequest): Single<User>
}
