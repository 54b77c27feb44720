/* The signed-in user (phone, nickname, access token) and the privacy consent, kept in MMKVStore. */
package com.mirotro.taxcalc.util

object UserPrefs {

    private const val KEY_TOKEN = "user_access_token"
    private const val KEY_PHONE = "user_phone"
    private const val KEY_NICKNAME = "user_nickname"
    private const val KEY_PRIVACY_AGREED = "privacy_agreed"

    fun getAccessToken(): String? = MMKVStore.getString(KEY_TOKEN, "").ifEmpty { null }

    val isLoggedIn: Boolean get() = getAccessToken() != null

    val userPhone: String get() = MMKVStore.getString(KEY_PHONE, "")

    val nickname: String get() = MMKVStore.getString(KEY_NICKNAME, "")

    var privacyAgreed: Boolean
        get() = MMKVStore.getString(KEY_PRIVACY_AGREED, "") == "1"
        set(value) = MMKVStore.putString(KEY_PRIVACY_AGREED, if (value) "1" else "")

    fun saveLogin(phone: String, nickname: String, token: String) {
        MMKVStore.putString(KEY_PHONE, phone)
        MMKVStore.putString(KEY_NICKNAME, nickname)
        MMKVStore.putString(KEY_TOKEN, token)
    }

    /** Signs out; the privacy consent stays. */
    fun clear() {
        listOf(KEY_TOKEN, KEY_PHONE, KEY_NICKNAME).forEach { MMKVStore.remove(it) }
    }

    /** 13812345678 becomes 138****5678; a number too short to mask is returned as it is. */
    fun maskPhone(phone: String): String =
        if (phone.length < 7) phone else phone.take(3) + "****" + phone.takeLast(4)
}
