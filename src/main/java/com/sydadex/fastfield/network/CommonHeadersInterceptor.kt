/*
 * Copies each request passing through the OkHttp chain and adds the header pairs that
 * GatekeeperClientHeaders.asMap returns at that moment.
 */
package com.sydadex.fastfield.network

import com.sydadex.fastfield.gatekeeper.GatekeeperClientHeaders
import okhttp3.Interceptor
import okhttp3.Response

// Sets the gatekeeper client headers on every outbound request.
internal object CommonHeadersInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val newRequest = chain.request().newBuilder().apply {
            // header replaces any value already set under that name instead of adding a second
            // one.
            for ((name, value) in GatekeeperClientHeaders.asMap()) header(name, value)
        }.build()
        return chain.proceed(newRequest)
    }
}
