package com.symevel.uploader

import android.os.Looper
import android.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import backend.BackEndStandIn
import com.symevel.uploader.internal.MediaObjectOperations
import com.symevel.uploader.network.NetworkModule
import java.io.File
import kotlin.random.Random
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does what an app does before it uploads: starts the back end (here its stand-in), initialises
 * WorkManager and stores the server's base URL and the token.
 */
class TestApp {
    val context = RuntimeEnvironment.getApplication()!!
    val backEnd = BackEndStandIn()
    val preferences = PreferenceManager.getDefaultSharedPreferences(context)!!

    init {
        // SynchronousExecutor runs WorkManager's internal tasks on the calling thread, so state
        // changes are done when enqueue returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // commit writes synchronously, so both values are stored before the constructor returns.
        preferences.edit().putString(NetworkModule.UPLOAD_BASE_URL_KEY, backEnd.baseUrl)
            .putString("access_token", "token").commit()
    }

    /**
     * Random content, so the bytes the back end stores can be compared with the file.
     */
    fun file(name: String, size: Int) = File(context.cacheDir, name).apply { writeBytes(Random.nextBytes(size)) }

    /**
     * Enqueues the uploads, meets their network constraint, and runs the main looper, where their
     * results arrive, until every work has finished.
     */
    fun run(builder: MediaObjectOperations.Builder): List<WorkInfo> {
        val continuation = builder.build().continuation
        continuation.enqueue()
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        continuation.workInfos.get().forEach { driver.setAllConstraintsMet(it.id) }
        // Waits at most 30 s (30_000 ms), so a stuck work ends the run with unfinished states
        // instead of hanging.
        val deadline = System.currentTimeMillis() + 30_000
        while (continuation.workInfos.get().any { !it.state.isFinished } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // One last idle delivers what was posted after the final state change.
        shadowOf(Looper.getMainLooper()).idle()
        return continuation.workInfos.get()
    }

    fun close() {
        backEnd.server.shutdown()
        WorkManagerTestInitHelper.closeWorkDatabase()
    }
}
