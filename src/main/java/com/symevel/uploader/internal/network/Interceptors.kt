package com.symevel.uploader.internal.network

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import timber.log.Timber

/**
 * Declares JSON as the content type of every request; a request body's own type (multipart)
 * still wins when OkHttp sends it.
 */
class ContentTypeInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("Content-Type", "application/json").build())
}

/**
 * Completes the bare "Authorization: Bearer" header of UploadApi with the token, read per request.
 */
class AuthorizationInterceptor(private val token: () -> String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A request without the header is sent unchanged, so calls that never declare
        // Authorization get no token.
        if (request.header("Authorization") == null) return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("Authorization", "Bearer ${token()}").build())
    }
}

/**
 * Logs requests and responses with their bodies into Timber when enabled, and nothing when not.
 */
fun createHttpLoggingInterceptor(isEnabled: () -> Boolean) = HttpLoggingInterceptor { Timber.v(it) }.apply {
    // isEnabled is read once, when the interceptor is created; changing the setting later does not
    // change the level.
    level = if (isEnabled()) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
}

data class LoadingInfo(val path: String, val loading: Boolean)

/**
 * Reports each request's path as loading before it is sent, and as done after it, failed or not.
 */
class LoadingInterceptor(private val onLoading: (LoadingInfo) -> Unit) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // encodedPath leaves out host and query, so requests that differ only in their query
        // report the same path.
        val path = chain.request().url.encodedPath
        onLoading(LoadingInfo(path, true))
        try {
            return chain.proceed(chain.request())
        } finally {
            onLoading(LoadingInfo(path, false))
        }
    }
}
