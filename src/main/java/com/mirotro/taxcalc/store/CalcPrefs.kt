/* The calculators' default salary, social insurance, months paid and monthly special additional deductions. */
package com.mirotro.taxcalc.store

import com.mirotro.taxcalc.util.MMKVStore

object CalcPrefs {

    private const val KEY_SALARY = "calc_monthly_salary"
    private const val KEY_SOCIAL = "calc_social_insurance_monthly"
    private const val KEY_MONTHS = "calc_months_paid"
    private const val KEY_DEDUCTION = "calc_deduction_monthly_total"

    /**
     * Each value is stored as its string form and parsed back as a Double; a missing key or
     * unparsable text gives the default, here 10,000.
     */
    var monthlySalary: Double
        get() = read(KEY_SALARY, 10000.0)
        set(value) = MMKVStore.putString(KEY_SALARY, value.toString())

    var socialInsuranceMonthly: Double
        get() = read(KEY_SOCIAL, 0.0)
        set(value) = MMKVStore.putString(KEY_SOCIAL, value.toString())

    var monthsPaid: Int
        get() = read(KEY_MONTHS, 1.0).toInt()
        set(value) = MMKVStore.putString(KEY_MONTHS, value.toString())

    fun loadDeductionMonthlyTotal(): Double = read(KEY_DEDUCTION, 0.0)

    fun saveDeductionMonthlyTotal(value: Double) = MMKVStore.putString(KEY_DEDUCTION, value.toString())

    private fun read(key: String, default: Double): Double =
        MMKVStore.getString(key, "").toDoubleOrNull() ?: default
}
