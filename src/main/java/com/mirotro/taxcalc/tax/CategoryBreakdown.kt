/*
 * Aggregates the gross, tax and net totals, the entry count and a ratio for one income category.
 */
package com.mirotro.taxcalc.tax

data class CategoryBreakdown(
    val category: IncomeCategory,
    val grossTotal: Double,
    val taxTotal: Double,
    val netTotal: Double,
    val count: Int,
    val ratio: Double
)
