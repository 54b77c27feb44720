/*
 * Stores ledger entries and family split reports as two JSON lists under separate MMKV keys. Every
 * change reads the whole list through its load method, edits it in memory and writes the whole
 * list back. Loading turns a missing, blank or unparsable value into an empty list and sorts the
 * result newest first by createdAtMillis. Reports are also capped at the 20 newest.
 */
package com.mirotro.taxcalc.store

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mirotro.taxcalc.tax.FamilySplitReport
import com.mirotro.taxcalc.tax.LedgerEntry
import com.mirotro.taxcalc.tax.SyncState
import com.mirotro.taxcalc.util.MMKVStore

/**
 * 个税台账本地存储，基于 MMKV JSON 持久化。
 */
object FamilyLedgerStore {

    private const val KEY_LEDGER_ENTRIES = "fengnian_ledger_entries"
    private const val KEY_FAMILY_REPORTS = "fengnian_family_reports"

    private val gson = Gson()
    /**
     * The TypeToken keeps the generic element type, so Gson builds LedgerEntry objects and not
     * untyped maps.
     */
    private val entryListType = object : TypeToken<List<LedgerEntry>>() {}.type
    private val reportListType = object : TypeToken<List<FamilySplitReport>>() {}.type

    // ── LedgerEntry ────────────────────────────────────────────

    fun loadEntries(): List<LedgerEntry> {
        // Blank JSON, a null parse result or any thrown error all give an empty list, so
        // unreadable data is replaced by the next save.
        val list = runCatching {
            val json = MMKVStore.getString(KEY_LEDGER_ENTRIES, "")
            if (json.isBlank()) emptyList<LedgerEntry>()
            else gson.fromJson<List<LedgerEntry>>(json, entryListType) ?: emptyList()
        }.getOrDefault(emptyList())

        return list.sortedByDescending { it.createdAtMillis }
    }

    fun addEntry(entry: LedgerEntry) {
        // Drops any entry with the same id before putting the new one first, so adding an existing
        // id replaces it; a later load re-sorts by createdAtMillis.
        val current = loadEntries().filterNot { it.id == entry.id }
        val next = listOf(entry) + current
        saveEntries(next)
    }

    fun updateEntry(entry: LedgerEntry) {
        // If no id matches, the list is unchanged but is still written back.
        val current = loadEntries().map { item ->
            if (item.id == entry.id) entry else item
        }
        saveEntries(current)
    }

    fun deleteEntry(entryId: String) {
        val current = loadEntries().filterNot { it.id == entryId }
        saveEntries(current)
    }

    fun updateEntrySyncResult(
        entryId: String,
        syncState: SyncState,
        orderNo: String,
        syncedAtMillis: Long,
    ) {
        // Only the three sync fields change; every other field of the matching entry is kept by
        // copy.
        val current = loadEntries().map { item ->
            if (item.id == entryId) {
                item.copy(
                    syncState = syncState,
                    syncOrderNo = orderNo,
                    syncedAtMillis = syncedAtMillis,
                )
            } else {
                item
            }
        }
        saveEntries(current)
    }

    fun countPendingEntries(): Int {
        return loadEntries().count { it.syncState == SyncState.PENDING }
    }

    private fun saveEntries(list: List<LedgerEntry>) {
        MMKVStore.putString(KEY_LEDGER_ENTRIES, gson.toJson(list))
    }

    // ── FamilySplitReport ──────────────────────────────────────

    fun loadReports(): List<FamilySplitReport> {
        val list = runCatching {
            val json = MMKVStore.getString(KEY_FAMILY_REPORTS, "")
            if (json.isBlank()) emptyList<FamilySplitReport>()
            else gson.fromJson<List<FamilySplitReport>>(json, reportListType) ?: emptyList()
        }.getOrDefault(emptyList())

        // Only the 20 newest by createdAtMillis are returned; older stored reports are dropped
        // from the next write.
        return list.sortedByDescending { it.createdAtMillis }.take(20)
    }

    fun saveReport(report: FamilySplitReport) {
        val current = loadReports().filterNot { it.id == report.id }
        // Example: with 20 stored and a new id, the list grows to 21 and take(20) drops the last
        // one, which has the oldest createdAtMillis; with a repeated id, the old copy is removed
        // first, so nothing else is lost.
        val next = (listOf(report) + current).take(20)
        MMKVStore.putString(KEY_FAMILY_REPORTS, gson.toJson(next))
    }

    fun deleteReport(reportId: String) {
        val current = loadReports().filterNot { it.id == reportId }
        // An unknown id still rewrites the list, which is already cut to 20 by loadReports.
        MMKVStore.putString(KEY_FAMILY_REPORTS, gson.toJson(current))
    }

    fun updateReportSyncResult(
        reportId: String,
        syncState: SyncState,
        orderNo: String,
        syncedAtMillis: Long,
    ) {
        // The update is done on the capped, sorted list, so a report that did not make the top 20
        // cannot be updated here.
        val current = loadReports().map { item ->
            if (item.id == reportId) {
                item.copy(
                    syncState = syncState,
                    syncOrderNo = orderNo,
                    syncedAtMillis = syncedAtMillis,
                )
            } else {
                item
            }
        }
        MMKVStore.putString(KEY_FAMILY_REPORTS, gson.toJson(current))
    }

    /**
     * Counts PENDING reports only among the 20 newest that loadReports returns.
     */
    fun countPendingReports(): Int {
        return loadReports().count { it.syncState == SyncState.PENDING }
    }
}
