/*
 * Each call to create builds its own OkHttp client and Retrofit instance; with the default
 * argument it also gets a new cookie jar, so separately created clients do not share sessions.
 */
package com.sydadex.fastfield.network

import com.squareup.moshi.Moshi
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

// Builds the Retrofit client for TrialSignupApi; the supplied CookieJar carries the session
// cookies between the calls.
object TrialSignupClient {

    fun create(portalBaseUrl: String, cookieJar: CookieJar = InMemoryCookieJar()): TrialSignupApi {
        // Level NONE makes this interceptor log nothing.
        val loggingInterceptor = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }
        val okHttpClient = OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .addInterceptor(loggingInterceptor)
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
        // Retrofit rejects a base URL that has a path not ending in '/'; the plain Moshi here adds
        // no Kotlin reflection factory and uses @JsonClass-generated adapters such as those in
        // this package.
        return Retrofit.Builder()
            .baseUrl(portalBaseUrl)
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().build()))
            .build()
            .create(TrialSignupApi::class.java)
    }
}
