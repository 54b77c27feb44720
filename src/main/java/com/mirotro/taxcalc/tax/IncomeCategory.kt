/*
 * Lists the income kinds (salary, labor, manuscript, annual bonus), each with a label.
 */
package com.mirotro.taxcalc.tax

enum class IncomeCategory(val label: String) {
  SALARY("工资薪金"),
  LABOR("劳务报酬"),
  MANUSCRIPT("稿酬所得"),
  ANNUAL_BONUS("年终奖"),
}
