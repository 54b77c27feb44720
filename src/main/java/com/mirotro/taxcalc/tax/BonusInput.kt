/*
 * An annual one-off bonus. otherTaxableIncome is the year's comprehensive income after the basic,
 * special and special additional deductions (negative when deductions exceed income); the combined
 * method adds the bonus to it.
 */
package com.mirotro.taxcalc.tax

data class BonusInput(
    val annualBonus: Double,
    val otherTaxableIncome: Double = 0.0
)

data class BonusResult(
    val standaloneTax: Double,
    val standaloneNet: Double,
    val combinedTax: Double,
    val combinedNet: Double
)
