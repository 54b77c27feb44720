/*
 * Mocked sync result: order number, epoch-millisecond sync time and synced item count.
 */
package com.mirotro.taxcalc.store

data class SyncReceipt(
    val orderNo: String,
    val syncedAtMillis: Long,
    val syncedCount: Int,
)
