/*
 * Parcelable wrapper around one nullable key, which defaults to null.
 */
package com.symevel.uploader.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Meta(
    var key: String? = null
) : Parcelable
