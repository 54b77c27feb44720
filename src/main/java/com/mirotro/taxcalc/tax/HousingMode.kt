/*
 * Lists the housing deduction choices, each with a Chinese display label.
 */
package com.mirotro.taxcalc.tax

enum class HousingMode(val label: String) {
  NONE("无住房扣除"),
  MORTGAGE("首套房贷利息"),
  RENT("住房租金"),
}
