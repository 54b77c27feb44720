/* Logs each request line and its response line with the time taken. */
package com.mirotro.taxcalc.net.http

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Times each call through the chain and logs its method, URL, status and elapsed time.
 */
class HttpLogger : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Log.d(TAG, "--> ${request.method} ${request.url}")
        val start = System.nanoTime()
        // If proceed throws, the exception passes on up and only the request line has been logged.
        val response = chain.proceed(request)
        // Integer division truncates to whole milliseconds, so 2,999,999 ns logs as 2ms.
        val tookMs = (System.nanoTime() - start) / 1_000_000
        Log.d(TAG, "<-- ${response.code} ${response.message} ${request.url} (${tookMs}ms)")
        return response
    }

    private companion object {
        const val TAG = "HttpLogger"
    }
}
