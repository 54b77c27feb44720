/*
 * The calculators' history, newest first, kept as JSON in MMKVStore like FamilyLedgerStore. Gson
 * reads the params' numbers back as Double.
 */
package com.mirotro.taxcalc.store

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mirotro.taxcalc.util.MMKVStore

data class HistoryRecord(
    val title: String,
    val summary: String,
    val toolId: String,
    val params: Map<String, Any> = emptyMap(),
    val timestamp: Long = System.currentTimeMillis()
)

object HistoryStore {

    private const val KEY_HISTORY = "calc_history"
    private const val MAX_RECORDS = 50
    private val gson = Gson()
    /**
     * The TypeToken keeps the generic List<HistoryRecord> type, so Gson builds HistoryRecord
     * objects instead of plain maps.
     */
    private val listType = object : TypeToken<List<HistoryRecord>>() {}.type

    fun load(): List<HistoryRecord> {
        val json = MMKVStore.getString(KEY_HISTORY, "")
        if (json.isEmpty()) return emptyList()
        // Unparsable JSON or a null parse gives an empty list rather than an exception, so a
        // broken entry shows as no history until the next save overwrites it.
        return runCatching { gson.fromJson<List<HistoryRecord>>(json, listType) }.getOrNull().orEmpty()
    }

    fun save(record: HistoryRecord) {
        // Puts the new record in front of the stored list and keeps the first 50, so the oldest
        // drops off; every save reads and rewrites the whole list.
        MMKVStore.putString(KEY_HISTORY, gson.toJson((listOf(record) + load()).take(MAX_RECORDS)))
    }

    fun clear() {
        MMKVStore.remove(KEY_HISTORY)
    }
}
