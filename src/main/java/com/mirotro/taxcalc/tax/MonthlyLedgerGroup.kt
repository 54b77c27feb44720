package com.mirotro.taxcalc.tax

/** 按月聚合的台账分组。 */
data class MonthlyLedgerGroup(
    val year: Int,
    val month: Int,
    val entries: List<LedgerEntry>,
    val grossTotal: Double,
    val taxTotal: Double,
    val netTotal: Double
)
