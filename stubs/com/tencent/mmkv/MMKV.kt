/*
 * Stand-in for Tencent's MMKV, whose engine is native Android code that can't load on this
 * machine's JVM host. It keeps only the members the app calls and hands each one on to Android's
 * SharedPreferences under the same id, so the values really persist.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).commit()
    }

    companion object {
        private var context: Context? = null

        @JvmStatic
        fun initialize(context: Context): String {
            this.context = context.applicationContext
            return context.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV {
            val ctx = checkNotNull(context) { "MMKV.initialize must be called first" }
            return MMKV(ctx.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
        }
    }
}
