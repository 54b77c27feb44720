/*
 * Adds common headers to each outgoing OkHttp request: it always sets the User-Agent, and it adds
 * a Bearer Authorization header when UserPrefs holds a non-empty access token.
 */
package com.mirotro.taxcalc.net.http

import com.mirotro.taxcalc.net.api.ApiConfig
import com.mirotro.taxcalc.util.UserPrefs
import okhttp3.Interceptor
import okhttp3.Response

class CommonHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()
            .header(ApiConfig.HEADER_USER_AGENT, ApiConfig.USER_AGENT_DEFAULT)
        val token = UserPrefs.getAccessToken()
        // A null or empty token sends the request without Authorization; header() replaces any
        // value the caller already set.
        if (!token.isNullOrEmpty()) {
            requestBuilder.header(
                ApiConfig.HEADER_AUTHORIZATION,
                ApiConfig.BEARER_PREFIX + token,
            )
        }
        return chain.proceed(requestBuilder.build())
    }
}
