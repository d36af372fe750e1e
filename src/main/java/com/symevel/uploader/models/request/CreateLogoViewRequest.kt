/*
 * Parcelable request carrying one optional logo string, null unless set.
 */
package com.symevel.uploader.models.request

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CreateLogoViewRequest(
    var logo: String? = null
) : Parcelable
