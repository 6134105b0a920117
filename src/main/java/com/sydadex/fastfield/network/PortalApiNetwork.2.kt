package com.sydadex.fastfield.network

import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.Utilities
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

 /**
  * Built once on first access, so the base URL and token interceptor are fixed for the process;
  * later prodUrl changes are not picked up.
  */
 private val service: PortalApiNetwork by lazy {
        val loggingInterceptor = HttpLoggingInterceptor()

        //set your desired log level
        loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE //no logging by default, but turn it on if you need it….

        // Reads and writes may run up to 30 minutes before timing out; connecting fails after 1
        // minute.
        val okHttpClient = OkHttpClient()
            .newBuilder()
            .addInterceptor(loggingInterceptor)
            .addInterceptor(SessionTokenInterceptor)
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(30, TimeUnit.MINUTES)
            .writeTimeout(30, TimeUnit.MINUTES)
            .build()

        Retrofit.Builder()
            .baseUrl(getPortalBaseUrl())
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(GlobalState.getInstance().moshi))
            .build()
            .create(PortalApiNetwork::class.java)
    }

    fun getPortalNetworkService(): PortalApiNetwork {
        return service
    }

    fun getPortalBaseUrl(): String {
        return if (!Utilities.stringIsBlank(GlobalState.getInstance().prodUrl)) {
            if (GlobalState.getInstance().prodUrl.endsWith("/")) {
                GlobalState.getInstance().prodUrl
            } else {
                GlobalState.getInstance().prodUrl + "/"
            }
        } else {
            "https://mmgatekeeper.azurewebsites.net/"
        }
    }
