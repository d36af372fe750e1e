// Stand-in for me.jessyan:progressmanager, which the package registry does not serve.
package me.jessyan.progressmanager

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import me.jessyan.progressmanager.body.ProgressInfo
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * Tells the listeners registered for a URL how much of each request body sent to it is written,
 * at most once per refresh time and always when the body is done.
 */
object ProgressManager {

    private val requestListeners = ConcurrentHashMap<String, MutableSet<ProgressListener>>()
    private var refreshTime = 150L

    fun getInstance() = this

    fun setRefreshTime(refreshTime: Long) {
        this.refreshTime = refreshTime
    }

    /**
     * Only request bodies are wrapped in this stub; the library's response listeners, added
     * through addResponseListener, have no counterpart here.
     */
    fun with(builder: OkHttpClient.Builder): OkHttpClient.Builder = builder.addNetworkInterceptor { chain ->
        val request = chain.request()
        val listeners = requestListeners[request.url.toString()]?.toList()
        val body = request.body
        if (listeners.isNullOrEmpty() || body == null) chain.proceed(request)
        else chain.proceed(request.newBuilder().method(request.method, ProgressRequestBody(body, listeners)).build())
    }

    fun addRequestListener(url: String, listener: ProgressListener) {
        requestListeners.getOrPut(url) { CopyOnWriteArraySet() }.add(listener)
    }

    fun removeRequestListener(listener: ProgressListener) {
        requestListeners.values.forEach { it.remove(listener) }
    }

    private class ProgressRequestBody(
        private val body: RequestBody,
        private val listeners: List<ProgressListener>
    ) : RequestBody() {

        override fun contentType() = body.contentType()

        override fun contentLength() = body.contentLength()

        override fun writeTo(sink: BufferedSink) {
            val info = ProgressInfo(System.nanoTime(), contentLength())
            var lastRefresh = 0L
            fun report(force: Boolean) {
                val now = System.currentTimeMillis()
                if (force || now - lastRefresh >= refreshTime) {
                    lastRefresh = now
                    listeners.forEach { it.onProgress(info) }
                }
            }
            val countingSink = object : ForwardingSink(sink) {
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    info.currentBytes += byteCount
                    report(false)
                }
            }.buffer()
            try {
                body.writeTo(countingSink)
                countingSink.flush()
            } catch (e: IOException) {
                listeners.forEach { it.onError(info.id, e) }
                throw e
            }
            report(true)
        }
    }
}
