/* A month's salary for cumulative withholding: monthsPaid is the month of the year, 1 to 12. */
package com.mirotro.taxcalc.tax

data class SalaryInput(
    val monthlyIncome: Double,
    val monthsPaid: Int,
    val socialInsuranceMonthly: Double = 0.0,
    val specialDeductionMonthly: Double = 0.0
)

data class SalaryResult(
    val taxThisMonth: Double,
    val cumulativeTax: Double,
    val netIncome: Double
)
