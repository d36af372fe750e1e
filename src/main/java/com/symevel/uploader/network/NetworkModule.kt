/*
 * Builds a Retrofit UploadApi client whose OkHttp timeouts, interceptors and base URL come from
 * Android resources and sharedPreference-backed properties. createUploadService gets the builder
 * from createOkHttpClient, lets ProgressManager add its progress tracking, builds the client, then
 * passes it with the stored base URL to createWebService, which adds Gson conversion and RxJava2
 * call adaptation.
 */
package com.symevel.uploader.network

import com.symevel.uploader.R
import com.symevel.uploader.UploadApi
import com.symevel.uploader.internal.gson.gson
import com.symevel.uploader.internal.gson.gsonPrettyPrinting
import com.symevel.uploader.internal.network.AuthorizationInterceptor
import com.symevel.uploader.internal.network.ContentTypeInterceptor
import com.symevel.uploader.internal.network.createHttpLoggingInterceptor
import com.symevel.uploader.internal.network.LoadingInterceptor
import com.symevel.uploader.internal.storage.sharedPreference

import java.util.concurrent.TimeUnit

import me.jessyan.progressmanager.ProgressManager

import net.kibotu.resourceextension.getResBoolean
import net.kibotu.resourceextension.getResLong

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

class NetworkModule {

    /**
     * The interceptors below receive lambdas rather than values, so each call reads the property's
     * current value instead of the one present at build time.
     */
    private var accessToken: String by sharedPreference(name = "access_token", defaultValue = "")
    private var baseUrl: String by sharedPreference(name = UPLOAD_BASE_URL_KEY, defaultValue = "")

    /**
     * Returns the builder unbuilt so ProgressManager can wrap it before build.
     */
    private fun createOkHttpClient(): OkHttpClient.Builder = OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .readTimeout(getResLong(R.integer.readTimeoutInSeconds), TimeUnit.SECONDS)
            .writeTimeout(getResLong(R.integer.writeTimeoutInSeconds), TimeUnit.SECONDS)
            .connectTimeout(getResLong(R.integer.connectTimeoutInSeconds), TimeUnit.SECONDS)
            .addInterceptor(ContentTypeInterceptor())
            .addInterceptor(AuthorizationInterceptor { accessToken })
            .addInterceptor(createHttpLoggingInterceptor { getResBoolean(R.bool.enable_http_logging) })
            .addInterceptor(LoadingInterceptor { Timber.v(gsonPrettyPrinting.toJson(it)) })

    /**
     * Must be inline for T to be reified, which is what makes T::class.java available at runtime.
     */
    private inline fun <reified T> createWebService(okHttpClient: OkHttpClient, url: String): T {
        val retrofit = Retrofit.Builder()
                .baseUrl(url)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
        return retrofit.create(T::class.java)
    }

    /**
     * Retrofit's baseUrl rejects a string it cannot parse, such as the empty default, so a URL
     * must be stored first.
     */
    fun createUploadService(): UploadApi =
            createWebService(ProgressManager.getInstance().with(createOkHttpClient()).build(),
                    baseUrl)

    companion object {
        // Public so other code can write the preference that baseUrl reads.
        const val UPLOAD_BASE_URL_KEY: String = "upload_base_url"
    }
}
