/*
 * Checks the tax engines against figures worked out by hand. The cases cover cumulative salary
 * withholding, labor and manuscript pre-withholding, the standalone and combined annual bonus, the
 * annual settlement, the yearly ledger summary and the family deduction split. Each test calls the
 * calculator objects directly with fixed inputs, so no Android runtime is involved. Single values
 * are compared to within 0.001, while values grouped in a list are compared exactly.
 */
package com.mirotro.taxcalc.tax

import org.junit.Assert.assertEquals
import org.junit.Test

class TaxRulesTest {

    @Test
    fun salaryIsWithheldCumulatively() {
        // As in the 20,000 case below, 5,000 a month comes off. So 10,000 less 2,000 social
        // insurance leaves 3,000 taxable each month. Twelve months give 36,000 at 3%, or 1,080,
        // and eleven months give 990. December therefore withholds 90 and nets 10,000 − 2,000 − 90
        // = 7,910.
        val december = ComprehensiveIncomeCalculator.cumulativeWithholding(SalaryInput(10000.0, 12, 2000.0))
        assertEquals(1080.0, december.cumulativeTax, 0.001)
        assertEquals(90.0, december.taxThisMonth, 0.001)
        assertEquals(7910.0, december.netIncome, 0.001)
        // 15,000 taxable a month crosses into 20% by December: 19,080 less 16,080.
        assertEquals(3000.0, ComprehensiveIncomeCalculator.cumulativeWithholding(SalaryInput(20000.0, 12)).taxThisMonth, 0.001)
    }

    @Test
    fun laborAndManuscriptArePreWithheld() {
        val small = WithholdingIncomeCalculator.calculate(WithholdingIncomeType.LABOR, 3000.0)
        // For 3,000 a flat 800 is deducted, giving 2,200 taxed at 20% for 440 and 2,560 net. The
        // amount counted toward the year is 80% of gross, 2,400.
        assertEquals(listOf(2200.0, 440.0, 2560.0, 2400.0), listOf(small.taxableIncome, small.tax, small.netIncome, small.annualIncluded))
        val large = WithholdingIncomeCalculator.calculate(WithholdingIncomeType.LABOR, 20000.0)
        // At 20,000 the deduction is 20% instead: 16,000 taxable, 3,200 tax and 16,800 net, with
        // the same 16,000 counted toward the year.
        assertEquals(listOf(16000.0, 3200.0, 16800.0, 16000.0), listOf(large.taxableIncome, large.tax, large.netIncome, large.annualIncluded))
        // 30,000 gives 24,000 taxable, and the expected 5,200 matches 30% of that less 2,000.
        assertEquals(5200.0, WithholdingIncomeCalculator.calculate(WithholdingIncomeType.LABOR, 30000.0).tax, 0.001)
        val fee = WithholdingIncomeCalculator.calculate(WithholdingIncomeType.MANUSCRIPT, 10000.0)
        // The manuscript fee is reduced twice: 10,000 × 0.8 × 0.7 = 5,600, taxed at 20% for 1,120.
        // The amount counted toward the year is the same 5,600.
        assertEquals(listOf(5600.0, 1120.0, 5600.0), listOf(fee.taxableIncome, fee.tax, fee.annualIncluded))
    }

    @Test
    fun bonusIsTaxedStandaloneByTheMonthlyTable() {
        // 36,000 averages 3,000 a month, which falls in the 3% band, so the tax is 1,080.
        assertEquals(1080.0, ComprehensiveIncomeCalculator.compareAnnualBonus(BonusInput(36000.0)).standaloneTax, 0.001)
        val over = ComprehensiveIncomeCalculator.compareAnnualBonus(BonusInput(144001.0))
        // 144,001 averages just over 12,000 a month, which moves it into the 20% band. That gives
        // 28,800.2 less 1,410, or 27,390.2.
        assertEquals(27390.2, over.standaloneTax, 0.001)
        // Taxed with the year's income instead, the same bonus gives 11,880.2, which matches 20%
        // less 16,920.
        assertEquals(11880.2, over.combinedTax, 0.001)
        // Standalone net is the bonus less its standalone tax: 144,001 − 27,390.2.
        assertEquals(116610.8, over.standaloneNet, 0.001)
    }

    @Test
    fun settlementRefundsOrOwes() {
        // 120,000 less 60,000, 24,000 and 12,000 leaves 24,000 taxable, and 3% of that is 720.
        // With 1,080 paid, 360 comes back.
        val refund = ComprehensiveIncomeCalculator.annualSettlement(
            SettlementInput(annualSalaryIncome = 120000.0, annualSocialInsurance = 24000.0, annualSpecialDeduction = 12000.0, annualTaxPaid = 1080.0)
        )
        // refundOrPay is positive for a refund. refund holds that amount, and additionalTax stays
        // 0.
        assertEquals(listOf(24000.0, 720.0, 360.0, 360.0, 0.0),
            listOf(refund.taxableIncome, refund.taxPayable, refund.refundOrPay, refund.refund, refund.additionalTax))
        // 240,000 less 60,000 is 180,000 taxable, on which 19,080 is payable. With 1,080 paid,
        // 18,000 is owed, so refundOrPay is −18,000 and additionalTax holds 18,000.
        val owe = ComprehensiveIncomeCalculator.annualSettlement(SettlementInput(annualSalaryIncome = 240000.0, annualTaxPaid = 1080.0))
        assertEquals(listOf(19080.0, -18000.0, 0.0, 18000.0), listOf(owe.taxPayable, owe.refundOrPay, owe.refund, owe.additionalTax))
    }

    @Test
    fun ledgerSummarizesTheYear() {
        // The 2025 entry is a different year, so it shows whether summarizeYear filters entries by
        // year.
        val entries = listOf(
            IncomeLedgerEngine.createEntry(2026, 12, IncomeCategory.SALARY, 10000.0, socialInsurance = 2000.0),
            IncomeLedgerEngine.createEntry(2026, 5, IncomeCategory.LABOR, 3000.0, socialInsurance = 500.0),
            IncomeLedgerEngine.createEntry(2026, 1, IncomeCategory.ANNUAL_BONUS, 36000.0),
            IncomeLedgerEngine.createEntry(2025, 3, IncomeCategory.LABOR, 20000.0)
        )
        // A labor entry keeps no social insurance even when 500 is passed in.
        assertEquals(0.0, entries[1].socialInsurance, 0.0)
        // A January salary is withheld as the first month's, not December's: 15,000 taxable at 3%.
        assertEquals(450.0, IncomeLedgerEngine.createEntry(2026, 1, IncomeCategory.SALARY, 20000.0).taxWithheld, 0.001)
        // Only the three 2026 entries count.
        val summary = IncomeLedgerEngine.summarizeYear(2026, entries)
        assertEquals(3, summary.entryCount)
        // Gross is 10,000 + 3,000 + 36,000, and withheld tax is 90 + 440 + 1,080. Net subtracts
        // both the tax and the 2,000 social insurance: 49,000 − 1,610 − 2,000 = 45,390.
        assertEquals(listOf(49000.0, 1610.0, 45390.0), listOf(summary.totalGross, summary.totalTaxWithheld, summary.totalNet))
        // The bonus stays out: 12,200 income less 62,000 deductions owes nothing, so 530 comes back.
        assertEquals(530.0, summary.estimatedRefund, 0.001)
        // 530 is the 90 and 440 withheld on salary and labor, so nothing further is owed.
        assertEquals(0.0, summary.estimatedAdditionalTax, 0.001)
        val labor = summary.breakdowns.first { it.category == IncomeCategory.LABOR }
        // Four breakdown rows are expected, though the 2026 entries use only three categories.
        assertEquals(4, summary.breakdowns.size)
        assertEquals(1, labor.count)
        // A category's ratio is its gross over the year's total gross.
        assertEquals(3000.0 / 49000.0, labor.ratio, 1e-9)
        // A year with no entries gives no settlement difference.
        assertEquals(0.0, IncomeLedgerEngine.summarizeYear(2024, entries).estimatedSettlementDiff, 0.0)
    }

    @Test
    fun optimizerGivesDeductionsToTheHigherEarner() {
        val result = FamilyDeductionOptimizer.optimize(
            FamilyTaxInput(spouseAAnnualSalary = 300000.0, spouseBAnnualSalary = 80000.0, childEduCount = 1, housingMode = HousingMode.MORTGAGE)
        )
        // The saving is the baseline less the optimal plan's tax: 26,520 − 24,480 = 2,040.
        assertEquals(26520.0, result.baselineTotalTax, 0.001)
        assertEquals(24480.0, result.optimalPlan.totalTax, 0.001)
        assertEquals(2040.0, result.taxSaved, 0.001)
        // Both the child education deduction and the mortgage deduction go wholly to spouse A, the
        // 300,000 earner.
        assertEquals(SplitRatio.ALL_A, result.optimalPlan.childEduSplit)
        assertEquals(SplitRatio.ALL_A, result.optimalPlan.housingSplit)
        assertEquals(2, result.optimalPlan.advices.size)
    }
}
