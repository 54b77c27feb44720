/*
 * Carries one income calculation's gross, tax withheld, net and annual-comprehensive amounts.
 */
package com.mirotro.taxcalc.tax

data class IncomeCalculationResult(
  val grossAmount: Double,
  val taxWithheld: Double,
  val netAmount: Double,
  val annualComprehensiveIncluded: Double,
)
