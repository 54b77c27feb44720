/*
 * Turns single income records into ledger entries with estimated withholding, then rolls stored
 * entries up by year and by month. createEntry passes each record to calculateEntry, which sends
 * each category to either the comprehensive or the withholding calculator, and stores the rounded
 * results in a LedgerEntry marked PENDING. summarizeYear and groupByMonth only read entries.
 * summarizeYear also re-runs the withholding calculator on labor and manuscript gross amounts to
 * get their taxable income for the annual settlement. The object holds no state, so calls can come
 * in any order.
 */
package com.mirotro.taxcalc.tax

import java.util.UUID

object IncomeLedgerEngine {

    /**
     * 按类别预估本条流水的预扣税与税后收入（简化）。
     * - 工资：按 [monthsPaid] 作为连续发放月数的累计预扣试算
     * - 劳务报酬 / 稿酬：单笔预扣
     * - 全年一次性奖金：单独计税的预扣试算
     */
    fun calculateEntry(
        category: IncomeCategory,
        grossAmount: Double,
        socialInsurance: Double = 0.0,
        specialDeduction: Double = 0.0,
        monthsPaid: Int = 12
    ): IncomeCalculationResult = when (category) {
        // Negative inputs are clamped to 0, and monthsPaid is forced into 1..12, so a value of 0
        // becomes 1 and 15 becomes 12.
        IncomeCategory.SALARY -> {
            val result = ComprehensiveIncomeCalculator.cumulativeWithholding(
                SalaryInput(
                    monthlyIncome = grossAmount.coerceAtLeast(0.0),
                    monthsPaid = monthsPaid.coerceIn(1, 12),
                    socialInsuranceMonthly = socialInsurance.coerceAtLeast(0.0),
                    specialDeductionMonthly = specialDeduction.coerceAtLeast(0.0)
                )
            )
            // For salary, the whole clamped gross counts toward annual comprehensive income. The
            // tax and net values are the figures for the latest month of the cumulative run.
            IncomeCalculationResult(
                grossAmount = Money.round(grossAmount.coerceAtLeast(0.0)),
                taxWithheld = result.taxThisMonth,
                netAmount = result.netIncome,
                annualComprehensiveIncluded = Money.round(grossAmount.coerceAtLeast(0.0))
            )
        }

        // Labor and manuscript take gross, tax, net and annual-included amounts straight from the
        // withholding calculator. The social insurance and deduction arguments are ignored here.
        IncomeCategory.LABOR -> {
            val result = WithholdingIncomeCalculator.calculate(
                WithholdingIncomeType.LABOR,
                grossAmount.coerceAtLeast(0.0)
            )
            IncomeCalculationResult(
                grossAmount = result.grossIncome,
                taxWithheld = result.tax,
                netAmount = result.netIncome,
                annualComprehensiveIncluded = result.annualIncluded
            )
        }

        IncomeCategory.MANUSCRIPT -> {
            val result = WithholdingIncomeCalculator.calculate(
                WithholdingIncomeType.MANUSCRIPT,
                grossAmount.coerceAtLeast(0.0)
            )
            IncomeCalculationResult(
                grossAmount = result.grossIncome,
                taxWithheld = result.tax,
                netAmount = result.netIncome,
                annualComprehensiveIncluded = result.annualIncluded
            )
        }

        // Only the standalone-taxation figures from the bonus comparison are used. annualIncluded
        // is 0 so the bonus stays out of comprehensive income.
        IncomeCategory.ANNUAL_BONUS -> {
            val result = ComprehensiveIncomeCalculator.compareAnnualBonus(
                BonusInput(annualBonus = grossAmount.coerceAtLeast(0.0))
            )
            IncomeCalculationResult(
                grossAmount = Money.round(grossAmount.coerceAtLeast(0.0)),
                taxWithheld = result.standaloneTax,
                netAmount = result.standaloneNet,
                annualComprehensiveIncluded = 0.0
            )
        }
    }

    fun createEntry(
        year: Int,
        month: Int,
        category: IncomeCategory,
        grossAmount: Double,
        socialInsurance: Double = 0.0,
        specialDeduction: Double = 0.0,
        note: String = "",
        id: String = UUID.randomUUID().toString(),
        createdAtMillis: Long = System.currentTimeMillis()
    ): LedgerEntry {
        // Social insurance and special deduction are kept only for salary entries. Other
        // categories store 0 for both, so the annual settlement never deducts them.
        val ledgerSocial = if (category == IncomeCategory.SALARY) {
            socialInsurance.coerceAtLeast(0.0)
        } else {
            0.0
        }
        val ledgerDeduction = if (category == IncomeCategory.SALARY) {
            specialDeduction.coerceAtLeast(0.0)
        } else {
            0.0
        }
        // The entry's month is passed as monthsPaid, so a January salary is withheld as the first
        // month of the year.
        val calc = calculateEntry(
            category = category,
            grossAmount = grossAmount,
            socialInsurance = ledgerSocial,
            specialDeduction = ledgerDeduction,
            monthsPaid = month
        )
        // The month is clamped to 1..12, for example 0 becomes 1. The note is trimmed. Every new
        // entry starts as PENDING.
        return LedgerEntry(
            id = id,
            year = year,
            month = month.coerceIn(1, 12),
            category = category,
            grossAmount = calc.grossAmount,
            socialInsurance = Money.round(ledgerSocial),
            specialDeduction = Money.round(ledgerDeduction),
            taxWithheld = calc.taxWithheld,
            netAmount = calc.netAmount,
            note = note.trim(),
            createdAtMillis = createdAtMillis,
            syncState = SyncState.PENDING
        )
    }

    /**
     * Only entries whose year matches are counted. An empty list gives zero totals, zero counts in
     * every category and no settlement.
     */
    fun summarizeYear(year: Int, entries: List<LedgerEntry>): AnnualLedgerSummary {
        val yearEntries = entries.filter { it.year == year }
        val totalGross = Money.round(yearEntries.sumOf { it.grossAmount })
        val totalTax = Money.round(yearEntries.sumOf { it.taxWithheld })
        val totalNet = Money.round(yearEntries.sumOf { it.netAmount })

        // Every IncomeCategory value gets a breakdown, even one with no entries, so the list
        // length always equals the number of categories.
        val byCategory = IncomeCategory.values().map { category ->
            val items = yearEntries.filter { it.category == category }
            CategoryBreakdown(
                category = category,
                grossTotal = Money.round(items.sumOf { it.grossAmount }),
                taxTotal = Money.round(items.sumOf { it.taxWithheld }),
                netTotal = Money.round(items.sumOf { it.netAmount }),
                count = items.size,
                ratio = if (totalGross > 0) {
                    // The share is the rounded category gross divided by the rounded total. For
                    // example, 3000 of 12000 gives 0.25. The result is left unrounded.
                    Money.round(items.sumOf { it.grossAmount }) / totalGross
                } else {
                    0.0
                }
            )
        }

        // Annual-bonus entries are dropped because they are taxed separately. Their withheld tax
        // is also left out of annualTaxPaid below.
        val comprehensiveEntries = yearEntries.filter { it.category != IncomeCategory.ANNUAL_BONUS }
        // With no non-bonus entries, no settlement is run, and the refund fields fall back to 0.
        val settlement = if (comprehensiveEntries.isEmpty()) {
            null
        } else {
            ComprehensiveIncomeCalculator.annualSettlement(
                SettlementInput(
                    annualSalaryIncome = comprehensiveEntries
                        .filter { it.category == IncomeCategory.SALARY }
                        .sumOf { it.grossAmount },
                    annualLaborIncome = comprehensiveEntries
                        .filter { it.category == IncomeCategory.LABOR }
                        .sumOf {
                            // Taxable income is recomputed from each stored gross amount rather
                            // than read from the entry. It is summed entry by entry, so the
                            // per-payment withholding rules apply to each one.
                            WithholdingIncomeCalculator.calculate(
                                WithholdingIncomeType.LABOR,
                                it.grossAmount
                            ).taxableIncome
                        },
                    annualManuscriptIncome = comprehensiveEntries
                        .filter { it.category == IncomeCategory.MANUSCRIPT }
                        .sumOf {
                            WithholdingIncomeCalculator.calculate(
                                WithholdingIncomeType.MANUSCRIPT,
                                it.grossAmount
                            ).taxableIncome
                        },
                    annualSocialInsurance = comprehensiveEntries
                        .filter { it.category == IncomeCategory.SALARY }
                        .sumOf { it.socialInsurance },
                    annualSpecialDeduction = comprehensiveEntries
                        .filter { it.category == IncomeCategory.SALARY }
                        .sumOf { it.specialDeduction },
                    annualTaxPaid = comprehensiveEntries.sumOf { it.taxWithheld }
                )
            )
        }

        // The totals include annual-bonus entries, even though the settlement figures exclude
        // them.
        return AnnualLedgerSummary(
            year = year,
            entryCount = yearEntries.size,
            totalGross = totalGross,
            totalTaxWithheld = totalTax,
            totalNet = totalNet,
            estimatedSettlementDiff = settlement?.refundOrPay ?: 0.0,
            estimatedRefund = settlement?.refund ?: 0.0,
            estimatedAdditionalTax = settlement?.additionalTax ?: 0.0,
            breakdowns = byCategory
        )
    }

    /**
     * A null filter keeps all entries. Groups are not limited to one year.
     */
    fun groupByMonth(entries: List<LedgerEntry>, categoryFilter: IncomeCategory? = null): List<MonthlyLedgerGroup> {
        val filtered = categoryFilter?.let { category ->
            entries.filter { it.category == category }
        } ?: entries
        // The key year*100+month sorts months in time order, because month is at most 12. For
        // example, y*100+12 is less than (y+1)*100+1. Sorting descending puts the newest month
        // first.
        return filtered.groupBy { it.year * 100 + it.month }
            .entries
            .sortedByDescending { it.key }
            .map { (_, list) ->
                val sorted = list.sortedByDescending { it.createdAtMillis }
                // groupBy never creates an empty list, so first() always has an element. Entries
                // within a group are listed newest-created first.
                MonthlyLedgerGroup(
                    year = sorted.first().year,
                    month = sorted.first().month,
                    entries = sorted,
                    grossTotal = Money.round(sorted.sumOf { it.grossAmount }),
                    taxTotal = Money.round(sorted.sumOf { it.taxWithheld }),
                    netTotal = Money.round(sorted.sumOf { it.netAmount })
                )
            }
    }
}
