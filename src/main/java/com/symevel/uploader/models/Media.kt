/*
 * Parcelable media record whose nullable, defaulted fields let it be built empty and filled in
 * later.
 */
package com.symevel.uploader.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Media(
    var context: String? = null,
    var id: String? = null,
    var type: String? = null,
    var idM: String? = null,
    var publicUrls: PublicUrls? = null
) : Parcelable
