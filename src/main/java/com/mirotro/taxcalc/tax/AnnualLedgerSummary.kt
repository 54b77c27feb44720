/*
 * Carries one year's entry count, its gross, tax and net totals, the estimated settlement figures
 * and per-category breakdowns.
 */
package com.mirotro.taxcalc.tax

data class AnnualLedgerSummary(
    val year: Int,
    val entryCount: Int,
    val totalGross: Double,
    val totalTaxWithheld: Double,
    val totalNet: Double,
    val estimatedSettlementDiff: Double,
    val estimatedRefund: Double,
    val estimatedAdditionalTax: Double,
    val breakdowns: List<CategoryBreakdown>
)
