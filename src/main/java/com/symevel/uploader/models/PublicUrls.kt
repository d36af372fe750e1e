package com.symevel.uploader.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The public URLs of a media or a view; the library reads none of them.
 */
@Parcelize
class PublicUrls : Parcelable
