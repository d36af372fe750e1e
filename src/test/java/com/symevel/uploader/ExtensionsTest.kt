/*
 * Checks that copyAssetFileToCache writes a named asset into the cache directory under the same
 * file name, with the asset's contents. When the asset cannot be read, it gives null instead of
 * throwing.
 */
package com.symevel.uploader

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun assetIsCopiedToTheCacheOrNullWhenUnreadable() {
        val copy = context.copyAssetFileToCache("sample.txt")
        assertEquals(File(context.cacheDir, "sample.txt"), copy)
        assertEquals("Asset copied to the cache.\n", copy!!.readText())

        assertNull(context.copyAssetFileToCache("missing.txt"))
    }
}
