/*
 * Adds the session token held by GlobalState as the X-Gatekeeper-SessionToken header on each
 * request passing through this OkHttp interceptor. When the token is missing, it logs an error and
 * sends the request without the header.
 */
package com.sydadex.fastfield.network

import android.util.Log
import com.sydadex.fastfield.utility.GlobalState
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal object SessionTokenInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val newRequest: Request
        // The safe call sends both a null GlobalState instance and a null token to the else
        // branch.
        if (GlobalState.getInstance()?.sessionToken != null) {
            // We should have a session token...
            newRequest = chain.request().newBuilder()
                .header("X-Gatekeeper-SessionToken", GlobalState.getInstance().sessionToken)
                .build()
        } else {
            // ...but if not, continue on without it
            Log.e("PortalApiNetwork", "intercept: GlobalState instance null?: ${GlobalState.getInstance() == null}; sessionToken null?: ${GlobalState.getInstance()?.sessionToken == null}. Not adding sessionToken to header.")
            newRequest = chain.request().newBuilder().build()
        }
        // Both branches pass the request on down the chain, so a missing token never stops the
        // call here.
        return chain.proceed(newRequest)
    }
}
