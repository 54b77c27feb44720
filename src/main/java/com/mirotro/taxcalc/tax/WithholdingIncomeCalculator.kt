/*
 * Pre-withholding of labor remuneration and manuscript fees paid one at a time. Up to 4,000 yuan,
 * 800 is deducted, above it 20%; manuscript fees are then counted at 70% and taxed at 20%, labor
 * remuneration by its three-rate table (20%, 30% and 40% at 20,000 and 50,000). The annual
 * comprehensive income counts labor at 80% of gross and manuscript fees at 80% of 70%.
 */
package com.mirotro.taxcalc.tax

enum class WithholdingIncomeType { LABOR, MANUSCRIPT }

data class WithholdingResult(
    val grossIncome: Double,
    val taxableIncome: Double,
    val tax: Double,
    val netIncome: Double,
    val annualIncluded: Double
)

object WithholdingIncomeCalculator {

    fun calculate(type: WithholdingIncomeType, grossIncome: Double): WithholdingResult {
        val gross = Money.round(grossIncome.coerceAtLeast(0.0))
        val reduced = if (gross <= 4000.0) (gross - 800.0).coerceAtLeast(0.0) else gross * 0.8
        val taxable: Double
        val tax: Double
        val annualIncluded: Double
        when (type) {
            WithholdingIncomeType.LABOR -> {
                taxable = Money.round(reduced)
                tax = when {
                    taxable <= 20000.0 -> taxable * 0.2
                    taxable <= 50000.0 -> taxable * 0.3 - 2000.0
                    else -> taxable * 0.4 - 7000.0
                }
                annualIncluded = gross * 0.8
            }
            WithholdingIncomeType.MANUSCRIPT -> {
                taxable = Money.round(reduced * 0.7)
                tax = taxable * 0.2
                annualIncluded = gross * 0.8 * 0.7
            }
        }
        val roundedTax = Money.round(tax)
        return WithholdingResult(
            grossIncome = gross,
            taxableIncome = taxable,
            tax = roundedTax,
            netIncome = Money.round(gross - roundedTax),
            annualIncluded = Money.round(annualIncluded)
        )
    }
}
