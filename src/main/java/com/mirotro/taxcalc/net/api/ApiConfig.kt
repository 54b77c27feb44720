/*
 * Holds the network settings: the API base address, OkHttp timeouts, the header names and values
 * used on every request, and the response codes counted as success. Two predicates let callers
 * choose a lenient or a strict reading of a response code.
 */
package com.mirotro.taxcalc.net.api

object ApiConfig {
    const val DEBUG_BASE_URL = "https://app.taxcalc.example/api/"
    const val RELEASE_BASE_URL = "https://app.taxcalc.example/api/"
    /**
     * Fixed to the release address at compile time; currentBaseUrl lets a caller choose by a debug
     * flag instead.
     */
    const val BASE_URL = RELEASE_BASE_URL

    const val CONNECT_TIMEOUT_SECONDS = 10L
    const val READ_TIMEOUT_SECONDS = 15L
    const val WRITE_TIMEOUT_SECONDS = 15L
    const val CALL_TIMEOUT_SECONDS = 30L

    const val HEADER_AUTHORIZATION = "Authorization"
    const val HEADER_USER_AGENT = "User-Agent"
    const val BEARER_PREFIX = "Bearer "
    const val USER_AGENT_DEFAULT = "TaxCalc/1.0 (com.fengnian.taxledger; Android)"

    const val CODE_HTTP_OK = 200
    const val CODE_SUCCESS = 0
    const val CODE_SUCCESS_V2 = 1

    fun currentBaseUrl(isDebug: Boolean): String {
        return if (isDebug) DEBUG_BASE_URL else RELEASE_BASE_URL
    }

    fun isSuccessV2(code: Int?): Boolean {
        // Lenient check: 0, 1 and 200 all pass, and null fails, because null equals none of them.
        return code == CODE_SUCCESS || code == CODE_SUCCESS_V2 || code == CODE_HTTP_OK
    }

    fun isSuccessV2Strict(code: Int?): Boolean {
        // Strict check: only 1 passes, so a body whose code is 0 or 200 fails here but passes
        // isSuccessV2.
        return code == CODE_SUCCESS_V2
    }
}
