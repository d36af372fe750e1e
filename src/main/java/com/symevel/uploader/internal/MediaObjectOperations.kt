/*
 * Turns a list of file paths into one WorkManager chain: a WifiConnectWorker runs first, then one
 * UploadWorker per file, in the order the files were added. Builder collects the files and the
 * shared flags, and build() reads the flags only when it runs, so setters called after addFile
 * still apply to every file. Each upload gets the same input keys, which are defined in the
 * companion. build() only assembles the chain; nothing runs until the caller enqueues
 * continuation.
 */
package com.symevel.uploader.internal

import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkContinuation
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.symevel.uploader.R
import com.symevel.uploader.WifiConnectWorker
import net.kibotu.resourceextension.ResourceExtensions

/**
 * Holds the assembled chain; the private constructor means instances come only from
 * Builder.build().
 */
class MediaObjectOperations private constructor(
    val continuation: WorkContinuation
) {
    class Builder {
        /**
         * Path and type pairs in insertion order; duplicates are kept, so a path added twice is
         * uploaded twice.
         */
        private val files = ArrayList<Pair<String, MediaObjectType>>()
        private var adsId = ""
        private var isUploadingLogo = false
        private var wantBackgroundFree = false
        /**
         * Added as a tag to every request so logo uploads can be told apart from the rest;
         * setLogoFlag switches it to UPLOAD_LOGO.
         */
        private var logoTAG = "NOT_LOGO"
        private var pushNotificationAppName = ResourceExtensions.getResString(R.string.app_name)

        /**
         * Null paths are dropped silently, so addVideo(null) leaves the chain unchanged.
         */
        fun addFile(path: String?, objectType: MediaObjectType) = apply { if (null != path) files += path to objectType }

        fun addImage(path: String?) = addFile(path, MediaObjectType.INTERNAL_IMAGE)

        fun addVideo(path: String?) = addFile(path, MediaObjectType.EXTERNAL_VIDEO)

        fun setAdsId(value: String) = apply { adsId = value }

        fun setLogoFlag() = apply {
            logoTAG = UPLOAD_LOGO
            this.isUploadingLogo = true
        }

        fun setBackgroundFree(flag: Boolean) = apply {
            wantBackgroundFree = flag
        }

        fun build(): MediaObjectOperations {

            // Every build appends to the same unique "watch_wifi" chain, so uploads from separate
            // builds queue behind each other instead of replacing earlier work; a chain with a
            // failed or cancelled work is not appended to, and a new one starts.
            var continuation = WorkManager
                .getInstance()
                .beginUniqueWork(
                    "watch_wifi",
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    OneTimeWorkRequest.from(WifiConnectWorker::class.java) )

            // Each upload waits only for a connected network; battery, charging and storage
            // requirements are switched off, and so is the idle requirement on API 23 and up.
            val constraints = Constraints.Builder().apply {
                setRequiresBatteryNotLow(false)
                setRequiredNetworkType(NetworkType.CONNECTED)
                setRequiresCharging(false)
                setRequiresStorageNotLow(false)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    setRequiresDeviceIdle(false)
            }.build()

            // Example: addImage("a.jpg"), addVideo(null), addVideo("b.mp4") gives
            // WifiConnectWorker, then the upload of a.jpg, then the upload of b.mp4.
            files.forEach {
                // The four tags (ads id, file path, logo tag and class name) let callers look up
                // or cancel uploads by any one of them.
                val upload = OneTimeWorkRequest.Builder(UploadWorker::class.java)
                    .setInputData(createInputData(it))
                    .setConstraints(constraints)
                    .addTag(adsId)
                    .addTag(it.first)
                    .addTag(logoTAG)
                    .addTag(MediaObjectOperations::class.java.simpleName)
                    .build()

                // then() makes each upload depend on the one before it, so uploads run one at a
                // time, and under WorkManager rules a failed step fails every upload after it.
                continuation = continuation.then(upload)
            }

            return MediaObjectOperations(continuation)
        }

        /**
         * The media type is stored as the enum name, so whoever reads it must map it back with
         * valueOf; adsId and both flags are the same for every file.
         */
        private fun createInputData(pair: Pair<String, MediaObjectType>) = workDataOf(
            ARG_FILE_PATH to pair.first,
            ARG_MEDIA_TYPE to pair.second.name,
            ARG_ADS_ID to adsId,
            ARG_LOGO_FLAG to isUploadingLogo,
            ARG_BACKGROUND_FLAG to wantBackgroundFree)
    }

    /**
     * Keys of the input data built in createInputData, plus the logo tag value.
     */
    companion object {
        const val ARG_ADS_ID            = "ARG_ADS_ID"
        const val ARG_FILE_PATH         = "ARG_FILE_PATH"
        const val ARG_MEDIA_TYPE        = "ARG_MEDIA_TYPE"
        const val ARG_LOGO_FLAG         = "ARG_LOGO_FLAG"
        const val ARG_BACKGROUND_FLAG   = "ARG_BACKGROUND_FLAG"
        const val UPLOAD_MEDIA_VIEW     = "UPLOAD_MEDIA_VIEW"
        const val UPLOAD_LOGO           = "UPLOAD_LOGO"
    }
}
