/*
 * Holds the server's reply after creating a view as a mutable, nullable-field data class that
 * Android can pass between components as a Parcelable.
 */
package com.symevel.uploader.models.response

import android.os.Parcelable
import com.symevel.uploader.models.Meta
import com.symevel.uploader.models.PublicUrls
import com.symevel.uploader.models.User
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the parcel read and write code from the constructor properties, so nested
 * types such as User, Meta and PublicUrls must themselves be parcelable; every property defaults
 * to null, so absent fields stay null.
 */
@Parcelize
data class CreateViewResponse(
    var context: String? = null,
    var id: String? = null,
    var type: String? = null,
    var adId: String? = null,
    var state: String? = null,
    var imageCollection: String? = null,
    var useFreeImageCollection: Boolean? = null,
    var mobileDeUser: User? = null,
    var createdAt: String? = null,
    var meta: Meta? = null,
    var publicUrls: PublicUrls? = null,
    var exportFileMediaUrl: String? = null,
    var thumbnailMediaUrl:String? = null
) : Parcelable
