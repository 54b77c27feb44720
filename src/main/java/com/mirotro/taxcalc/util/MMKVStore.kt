/* Key-value storage on the default MMKV instance; the Application initializes MMKV first. */
package com.mirotro.taxcalc.util

import android.content.Context
import com.tencent.mmkv.MMKV

object MMKVStore {

    fun init(context: Context) {
        MMKV.initialize(context)
    }

    private val kv: MMKV get() = MMKV.defaultMMKV()

    fun getString(key: String, default: String): String = kv.decodeString(key, default) ?: default

    fun putString(key: String, value: String) {
        kv.encode(key, value)
    }

    fun remove(key: String) {
        kv.removeValueForKey(key)
    }
}
