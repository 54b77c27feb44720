/*
 * Individual income tax on comprehensive income: the annual seven-bracket table with the 60,000
 * yuan basic deduction, cumulative withholding of salary (the same table over the months paid so
 * far, 5,000 yuan deducted a month), the annual bonus taxed on its own with the monthly table, and
 * the annual settlement against the tax already paid.
 */
package com.mirotro.taxcalc.tax

object ComprehensiveIncomeCalculator {

    const val BASIC_DEDUCTION_ANNUAL = 60000.0
    const val BASIC_DEDUCTION_MONTHLY = 5000.0

    /** Upper bound of each bracket, its rate and its quick deduction, on annual taxable income. */
    private val ANNUAL_TABLE = listOf(
        Triple(36000.0, 0.03, 0.0),
        Triple(144000.0, 0.10, 2520.0),
        Triple(300000.0, 0.20, 16920.0),
        Triple(420000.0, 0.25, 31920.0),
        Triple(660000.0, 0.30, 52920.0),
        Triple(960000.0, 0.35, 85920.0),
        Triple(Double.MAX_VALUE, 0.45, 181920.0)
    )

    /** The same brackets a month, used for the bonus taxed on its own. */
    private val MONTHLY_TABLE = listOf(
        Triple(3000.0, 0.03, 0.0),
        Triple(12000.0, 0.10, 210.0),
        Triple(25000.0, 0.20, 1410.0),
        Triple(35000.0, 0.25, 2660.0),
        Triple(55000.0, 0.30, 4410.0),
        Triple(80000.0, 0.35, 7160.0),
        Triple(Double.MAX_VALUE, 0.45, 15160.0)
    )

    /** Tax on annual (or cumulative) taxable income by the annual table. */
    fun annualTax(taxableIncome: Double): Double {
        if (taxableIncome <= 0.0) return 0.0
        val (_, rate, quick) = ANNUAL_TABLE.first { taxableIncome <= it.first }
        return Money.round(taxableIncome * rate - quick)
    }

    fun annualSettlement(input: SettlementInput): SettlementResult {
        val income = input.comprehensiveIncome + input.annualSalaryIncome +
            input.annualLaborIncome + input.annualManuscriptIncome
        val deductions = BASIC_DEDUCTION_ANNUAL + input.specialDeductionAnnual +
            input.specialAdditionalAnnual + input.annualSocialInsurance + input.annualSpecialDeduction
        val taxable = Money.round((income - deductions).coerceAtLeast(0.0))
        val payable = annualTax(taxable)
        val diff = Money.round(input.annualTaxPaid - payable)
        return SettlementResult(
            taxableIncome = taxable,
            taxPayable = payable,
            refundOrPay = diff,
            refund = diff.coerceAtLeast(0.0),
            additionalTax = (-diff).coerceAtLeast(0.0)
        )
    }

    fun cumulativeWithholding(input: SalaryInput): SalaryResult {
        val months = input.monthsPaid.coerceIn(1, 12)
        val monthlyTaxable = input.monthlyIncome - BASIC_DEDUCTION_MONTHLY -
            input.socialInsuranceMonthly - input.specialDeductionMonthly
        val cumulativeTax = annualTax(monthlyTaxable * months)
        val previousTax = annualTax(monthlyTaxable * (months - 1))
        val taxThisMonth = Money.round(cumulativeTax - previousTax)
        return SalaryResult(
            taxThisMonth = taxThisMonth,
            cumulativeTax = cumulativeTax,
            netIncome = Money.round(input.monthlyIncome - input.socialInsuranceMonthly - taxThisMonth)
        )
    }

    fun compareAnnualBonus(input: BonusInput): BonusResult {
        val bonus = input.annualBonus.coerceAtLeast(0.0)
        val (_, rate, quick) = MONTHLY_TABLE.first { bonus / 12.0 <= it.first }
        val standalone = if (bonus > 0.0) Money.round(bonus * rate - quick) else 0.0
        val combined = Money.round(
            annualTax(input.otherTaxableIncome + bonus) - annualTax(input.otherTaxableIncome)
        )
        return BonusResult(
            standaloneTax = standalone,
            standaloneNet = Money.round(bonus - standalone),
            combinedTax = combined,
            combinedNet = Money.round(bonus - combined)
        )
    }
}
