/*
 * Holds one household's data for a two-spouse tax calculation: each spouse's annual salary, social
 * insurance and monthly elderly-support amount, child counts and housing choice. Only the two
 * salaries must be given; the rest default to zero, NONE or a 1500-per-month rent tier.
 */
package com.mirotro.taxcalc.tax

data class FamilyTaxInput(
  // 配偶 A 年薪（元）
  val spouseAAnnualSalary: Double,
  val spouseAAnnualSocial: Double = 0.0,
  val spouseAElderlyMonthly: Double = 0.0,

  // 配偶 B 年薪（元）
  val spouseBAnnualSalary: Double,
  val spouseBAnnualSocial: Double = 0.0,
  val spouseBElderlyMonthly: Double = 0.0,

  // 子女抵扣（按人数）
  val infantCount: Int = 0,       // 婴幼儿人数
  val childEduCount: Int = 0,     // 子女教育人数

  // 住房抵扣
  val housingMode: HousingMode = HousingMode.NONE,
  val rentTierMonthly: Double = 1500.0, // 租金档位（元/月）
)
