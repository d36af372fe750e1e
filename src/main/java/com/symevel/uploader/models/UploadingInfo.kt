/*
 * Parcelable upload state: nullable id and progress, with isImage defaulting to false.
 */
package com.symevel.uploader.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class UploadingInfo(
    var adId: String? = null,
    var progress: Int? = null,
    var isImage: Boolean = false,
) : Parcelable
