/*
 * One year's figures for the annual comprehensive-income settlement. The family optimizer passes a
 * single comprehensive income with its special deduction (social insurance and housing fund) and
 * special additional deductions; the ledger passes salary, labor and manuscript income (labor and
 * manuscript already reduced to their taxable amounts), social insurance, special additional
 * deductions and the tax already withheld. All parts are added together.
 */
package com.mirotro.taxcalc.tax

data class SettlementInput(
    val comprehensiveIncome: Double = 0.0,
    val specialDeductionAnnual: Double = 0.0,
    val specialAdditionalAnnual: Double = 0.0,
    val annualSalaryIncome: Double = 0.0,
    val annualLaborIncome: Double = 0.0,
    val annualManuscriptIncome: Double = 0.0,
    val annualSocialInsurance: Double = 0.0,
    val annualSpecialDeduction: Double = 0.0,
    val annualTaxPaid: Double = 0.0
)

/** refundOrPay is the tax paid less the tax payable: positive is a refund, negative is owed. */
data class SettlementResult(
    val taxableIncome: Double,
    val taxPayable: Double,
    val refundOrPay: Double,
    val refund: Double,
    val additionalTax: Double
)
