/*
 * Fakes a remote sync for family ledger entries and reports. Each call waits a random 380–620 ms,
 * takes one timestamp, generates order numbers, marks items SYNCED through FamilyLedgerStore and
 * returns a SyncReceipt. The bulk methods read the PENDING items before the delay, so items added
 * while waiting are left for a later call.
 */
package com.mirotro.taxcalc.store

import com.mirotro.taxcalc.tax.SyncState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.delay

object MockFamilyLedgerSyncRepository {
    /**
     * Simulates a network delay and returns a mocked order number.
     */
    suspend fun syncLedgerEntry(entryId: String): SyncReceipt {
        delay(Random.nextLong(380, 621))
        val now = System.currentTimeMillis()
        val orderNo = generateOrderNo(now)
        FamilyLedgerStore.updateEntrySyncResult(entryId, SyncState.SYNCED, orderNo, now)
        return SyncReceipt(orderNo = orderNo, syncedAtMillis = now, syncedCount = 1)
    }

    /**
     * Simulates a network delay and returns a mocked order number.
     */
    suspend fun syncFamilyReport(reportId: String): SyncReceipt {
        delay(Random.nextLong(380, 621))
        val now = System.currentTimeMillis()
        val orderNo = generateOrderNo(now)
        FamilyLedgerStore.updateReportSyncResult(reportId, SyncState.SYNCED, orderNo, now)
        return SyncReceipt(orderNo = orderNo, syncedAtMillis = now, syncedCount = 1)
    }

    suspend fun syncAllPendingEntries(): SyncReceipt {
        val pendingEntries = FamilyLedgerStore.loadEntries()
            .filter { it.syncState == SyncState.PENDING }
        // The upper bound is exclusive, so the wait is 380 to 620 ms.
        delay(Random.nextLong(380, 621))
        val now = System.currentTimeMillis()
        // With no pending entries, the receipt still carries this number and a count of 0.
        var orderNo = generateOrderNo(now)
        pendingEntries.forEach { entry ->
            orderNo = generateOrderNo(now)
            FamilyLedgerStore.updateEntrySyncResult(entry.id, SyncState.SYNCED, orderNo, now)
        }
        return SyncReceipt(orderNo = orderNo, syncedAtMillis = now, syncedCount = pendingEntries.size)
    }

    suspend fun syncAllPendingReports(): SyncReceipt {
        val pendingReports = FamilyLedgerStore.loadReports()
            .filter { it.syncState == SyncState.PENDING }
        delay(Random.nextLong(380, 621))
        val now = System.currentTimeMillis()
        // With no pending reports, the receipt still carries this number and a count of 0.
        var orderNo = generateOrderNo(now)
        pendingReports.forEach { report ->
            orderNo = generateOrderNo(now)
            FamilyLedgerStore.updateReportSyncResult(report.id, SyncState.SYNCED, orderNo, now)
        }
        return SyncReceipt(orderNo = orderNo, syncedAtMillis = now, syncedCount = pendingReports.size)
    }

    private fun generateOrderNo(now: Long): String {
        val dateKey = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date(now))
        // The suffix is 1000–9999, so two syncs on the same day can get the same order number.
        return "SYN-BOOK-$dateKey-${Random.nextInt(1000, 10000)}"
    }
}
