/*
 * Holds one deduction item's monthly total, its split label and each spouse's monthly share.
 */
package com.mirotro.taxcalc.tax

data class AllocationAdvice(
    val itemName: String,
    val monthlyTotal: Double,
    val splitLabel: String,
    val spouseAMonthly: Double,
    val spouseBMonthly: Double
)
