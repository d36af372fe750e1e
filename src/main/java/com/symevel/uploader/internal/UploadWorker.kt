/*
 * Runs one media upload as an RxWorker. It reads the file path, ad id and flags from the input
 * data and posts the file through UploadService as an internal image or an external video. It then
 * either makes the upload the user's logo or creates a view for the ad. While the request runs,
 * the worker listens on ProgressManager under the upload URL and rebroadcasts each progress step
 * locally. The chain ends with success output holding the response JSON or, on any error, failure
 * output holding the ad id and flags.
 */
package com.symevel.uploader.internal

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Data
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import com.symevel.uploader.R
import com.symevel.uploader.internal.gson.gson
import com.symevel.uploader.internal.storage.sharedPreference
import com.symevel.uploader.models.Media
import com.symevel.uploader.models.UploadingInfo
import com.symevel.uploader.models.User
import com.symevel.uploader.models.response.CreateViewResponse
import com.symevel.uploader.network.NetworkModule
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import me.jessyan.progressmanager.ProgressListener
import me.jessyan.progressmanager.ProgressManager
import me.jessyan.progressmanager.body.ProgressInfo
import net.kibotu.resourceextension.resString
import timber.log.Timber
import java.io.File

internal class UploadWorker(context: Context, workerParameters: WorkerParameters) :
        RxWorker(context, workerParameters), ProgressListener {
    private val filePath = inputData.getString(MediaObjectOperations.ARG_FILE_PATH) ?: ""
    private val adsId = inputData.getString(MediaObjectOperations.ARG_ADS_ID) ?: ""
    private val logoFlag = inputData.getBoolean(MediaObjectOperations.ARG_LOGO_FLAG, false)
    private val backgroundFlag = inputData.getBoolean(MediaObjectOperations.ARG_BACKGROUND_FLAG, false)
    private val imageType = MediaObjectType.INTERNAL_IMAGE.name
    /**
     * Keeps the text after the last "/", so "/sdcard/a/pic.jpg" gives "pic.jpg"; a path with no
     * "/" has lastIndexOf -1 and is kept whole.
     */
    private val fileName = filePath.substring(filePath.lastIndexOf("/") + 1)
    /**
     * Any media type other than the INTERNAL_IMAGE name, such as a missing value's default aside,
     * takes the video branch in every later choice.
     */
    private val mediaType = inputData.getString(MediaObjectOperations.ARG_MEDIA_TYPE) ?: imageType
    /**
     * An image uses ids 11 and 21 and a video uses 12 and 22, so an image upload and a video
     * upload running at once keep separate notifications.
     */
    private val notifyUploadId = if (mediaType == imageType) NOTIFICATION_UPLOAD_IMAGE_ID else NOTIFICATION_UPLOAD_VIDEO_ID
    private val notifyStatusId = if (mediaType == imageType) NOTIFICATION_STATUS_IMAGE_ID else NOTIFICATION_STATUS_VIDEO_ID
    private val notificationPublisher = NotificationPublisher(applicationContext)
    private val uploadService: UploadService by lazy {
        UploadService(NetworkModule().createUploadService())
    }

    /**
     * Used only to tell this worker's log lines apart.
     */
    private val uid = UIDGenerator.newUID()
    private var baseUrl by sharedPreference(NetworkModule.UPLOAD_BASE_URL_KEY, "")

    init {
        // ProgressManager is reached through getInstance, so every worker applies this 100 setting
        // to the same instance.
        ProgressManager.getInstance().setRefreshTime(100)
    }

    override fun createWork(): Single<Result> {

        val inputFile = File(filePath)
        // Retrofit requires the stored base URL to end in "/" and resolves the relative
        // "api/media_objects" against it.
        val uploadUrl = baseUrl + "api/media_objects"
        Timber.v("createWork for file=$filePath uploadUrl=$uploadUrl")
        // The listener is keyed by URL and added before the Single is built, so progress for
        // requests to this URL reaches onProgress from the start.
        ProgressManager.getInstance().addRequestListener(uploadUrl, this)

        val imageUpload = uploadService.uploadInternalImage(inputFile)
        val videoUpload = uploadService.uploadExternalVideo(inputFile)

        // Only the chosen Single is returned and subscribed.
        val uploadNetworkCall = if (mediaType == imageType) imageUpload else videoUpload

        // Shows the upload notification when WorkManager subscribes, before any request result
        // arrives.
        return uploadNetworkCall.doOnSubscribe {
                    Timber.v("$uid doOnSubscribe")
                    notificationPublisher.createUploadNotification(fileName, notifyUploadId)
                }.doAfterSuccess {
                    Timber.v("$uid doAfterSuccess $progress")
                    // The listener is removed on the success and the error paths and when the work
                    // is stopped, so a finished worker stops receiving and broadcasting progress.
                    ProgressManager.getInstance().removeRequestListener(this)

                    notificationPublisher.cancel(notifyUploadId)
                    notificationPublisher.createStatusNotification(R.string.notification_upload_success.resString, fileName, notifyStatusId)

                }.doOnError {
                    // This sits before flatMap, so only upload errors reach it; a failure in the
                    // later view or logo call skips this cleanup and goes straight to
                    // onErrorReturn. A null message gives an empty status text.
                    Timber.v("$uid doOnError $progress")
                    ProgressManager.getInstance().removeRequestListener(this)

                    notificationPublisher.cancel(notifyUploadId)
                    notificationPublisher.createStatusNotification(it.localizedMessage ?: "",
                        fileName, notifyStatusId)

                }.doOnDispose {
                    ProgressManager.getInstance().removeRequestListener(this)
                }.flatMap {
                    // logoFlag picks the follow-up call; both use the id of the Media the upload
                    // returned.
                    Timber.v("$uid flatMap")
                    if (logoFlag) {
                        Timber.v("$uid createLogoForThisUser")
                        return@flatMap createLogoForThisUser(it)
                    } else {
                        Timber.v("$uid createView")
                        return@flatMap createView(it)
                    }

                }.map {
                    // The JSON is a User for a logo and a CreateViewResponse otherwise, so the
                    // logo flag is stored alongside it to tell readers which type to parse.
                    Timber.v("$uid map")
                    Result.success(Data.Builder()
                        .putString(UPLOAD_MEDIA_OBJECTS_RESULT, gson.toJson(it))
                        .putBoolean(UPLOAD_LOGO_FLAG, logoFlag)
                        .build())

                }.onErrorReturn {
                    // A failed upload or view creation ends the work as failed, with the ad id and
                    // flags as its output.
                    Result.failure(Data.Builder()
                        .putString(UPLOAD_AD_ID, adsId)
                        .putBoolean(UPLOAD_WAS_IMAGE, mediaType == imageType)
                        .putBoolean(UPLOAD_LOGO_FLAG, logoFlag)
                        .build())

                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * An image gets an internal view, a video an external one that also carries backgroundFlag. A
     * null media id throws here, which onErrorReturn turns into a failed result.
     */
    private fun createView(media: Media): Single<CreateViewResponse> {
        return if (mediaType == imageType) {
            uploadService.createInternalView(adsId, media.id!!)
        } else {
            uploadService.createExternalView(adsId, media.id!!, backgroundFlag)
        }
    }

    private fun createLogoForThisUser(media: Media): Single<User> {
        return uploadService.createLogoView(media.id!!)
    }

    /**
     * upload progress
     */
    var progress: ProgressInfo? = null
    /**
     * Sends the percent, or null when progressInfo is null, to the ad id with an image flag. The
     * action is MediaObjectOperations' simple class name, which receivers must register for.
     */
    override fun onProgress(progressInfo: ProgressInfo?) {
        progress = progressInfo

        val uploadingInfo = UploadingInfo(
            adsId, progress?.percent, (mediaType == imageType))

        val intent = Intent(MediaObjectOperations::class.java.simpleName)
            .putExtra(MediaObjectOperations.UPLOAD_MEDIA_VIEW, gson.toJson(uploadingInfo))
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)


    }

    /**
     * Only logs; the upload's outcome is still handled by the Rx chain.
     */
    override fun onError(id: Long, e: Exception?) {
        Timber.v("$uid onError " + e?.localizedMessage)
        e?.printStackTrace()
    }

    companion object {
        //notification
        private const val NOTIFICATION_UPLOAD_IMAGE_ID = 11
        private const val NOTIFICATION_UPLOAD_VIDEO_ID = 12
        private const val NOTIFICATION_STATUS_IMAGE_ID = 21
        private const val NOTIFICATION_STATUS_VIDEO_ID = 22

        /**
         * Success output key; the three keys below it are the failure output keys, and the logo
         * flag appears in both results.
         */
        const val UPLOAD_MEDIA_OBJECTS_RESULT = "UPLOAD_MEDIA_OBJECTS_RESULT"
        const val UPLOAD_AD_ID = "UPLOAD_AD_ID" // String
        const val UPLOAD_WAS_IMAGE = "UPLOAD_WAS_IMAGE" // Boolean
        const val UPLOAD_LOGO_FLAG = "UPLOAD_LOGO_FLAG" // Boolean
    }
}
