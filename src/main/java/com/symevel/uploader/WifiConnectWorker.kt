package com.symevel.uploader

import android.content.Context
import android.net.ConnectivityManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import timber.log.Timber

/**
 * Heads the "watch_wifi" chain: logs whether the active network is Wi-Fi and lets the uploads
 * behind it run, as they need only a connected network.
 */
class WifiConnectWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {

    override fun doWork(): Result {
        val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives a null activeNetworkInfo, which logs false.
        Timber.v("wifi connected=${connectivityManager.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI}")
        // Succeeds whatever the network, so Wi-Fi never holds back the uploads behind it.
        return Result.success()
    }
}
