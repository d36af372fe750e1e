/*
 * Copies a named asset into the cache directory under the same name, and returns that file, or
 * null after logging an IOException.
 */
package com.symevel.uploader

import android.content.Context
import java.io.File
import java.io.IOException
import timber.log.Timber

fun Context.copyAssetFileToCache(fileName: String): File? = try {
    File(cacheDir, fileName).also {
        it.outputStream().use { cache -> assets.open(fileName).use { it.copyTo(cache) } }
    }
} catch (e: IOException) {
    Timber.e(e); null
}
