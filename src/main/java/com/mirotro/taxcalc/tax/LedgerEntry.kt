package com.mirotro.taxcalc.tax

import java.util.UUID

/**
 * 个税台账。每一条 = 某年某月某一份收入的记录：
 * 扣了多少社保 / 多少专项扣除 / 预扣多少税 / 最终税后实得。
 */
data class LedgerEntry(
    val id: String = UUID.randomUUID().toString(),
    val year: Int,
    val month: Int,
    val category: IncomeCategory,
    val grossAmount: Double,
    val socialInsurance: Double = 0.0,
    val specialDeduction: Double = 0.0,
    val taxWithheld: Double,
    val netAmount: Double,
    val note: String = "",
    val createdAtMillis: Long = System.currentTimeMillis(),
    val syncState: SyncState = SyncState.PENDING,
    val syncOrderNo: String = "",
    val syncedAtMillis: Long = 0L
)
