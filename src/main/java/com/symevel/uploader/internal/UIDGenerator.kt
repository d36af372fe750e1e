/*
 * Hands out increasing ids starting at 1 from an atomic counter shared by all callers; once the
 * counter is negative, newUID throws instead of returning an id.
 */
package com.symevel.uploader.internal

import java.util.concurrent.atomic.AtomicInteger

object UIDGenerator {
    private const val START_UID = 0

    private val nextUID = AtomicInteger(START_UID)

    /**
     * Creates unique id.
     *
     * @return new id
     */
    fun newUID(): Int {
        if (!isValid(nextUID.get())) {
            throw IllegalStateException("UID pool depleted")
        }
        return nextUID.incrementAndGet()
    }

    private fun isValid(uid: Int): Boolean { return uid >= 0 }
}
