/*
 * Parcelable view-creation request whose fields are all nullable and default to null, except meta.
 */
package com.symevel.uploader.models.request

import android.os.Parcelable
import com.symevel.uploader.models.Meta
import kotlinx.parcelize.Parcelize

/**
 * Omitting meta yields Meta("value") rather than null; passing null explicitly clears it.
 */
@Parcelize
data class CreateViewRequest(
    var adId: String? = null,
    var meta: Meta? = Meta("value"),
    var imageMedia: String? = null,
    var useFreeImageCollection: Boolean? = null,
    var thumbnail: String? = null,
    var sourceMedia: String? = null,
    var backgroundFree: Boolean? = null,
    var canvas: String? = null,
    var overlay: String? = null
) : Parcelable
