/*
 * The annual bonus taxed on its own against the bonus added to the year's comprehensive income
 * (salary less the basic, special and special additional deductions); saves a history record.
 */
package com.mirotro.taxcalc.ui.bonus

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.store.CalcPrefs
import com.mirotro.taxcalc.store.HistoryRecord
import com.mirotro.taxcalc.store.HistoryStore
import com.mirotro.taxcalc.tax.BonusInput
import com.mirotro.taxcalc.tax.ComprehensiveIncomeCalculator
import com.mirotro.taxcalc.tax.Money
import com.mirotro.taxcalc.tool.FieldType
import com.mirotro.taxcalc.ui.calc.FormScreen
import com.mirotro.taxcalc.ui.widget.addFormField

class AnnualBonusActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = getString(R.string.fengnian_toolbox_bonus)
        val screen = FormScreen(this, title)
        // The bonus starts at 36,000; salary, social insurance and special additional deductions
        // start at CalcPrefs' monthly values times 12.
        val bonus = screen.form.addFormField(R.string.calc_annual_bonus, FieldType.AMOUNT, 36000.0)
        val salary = screen.form.addFormField(R.string.calc_annual_salary, FieldType.AMOUNT, CalcPrefs.monthlySalary * 12)
        val social = screen.form.addFormField(R.string.calc_annual_social, FieldType.AMOUNT, CalcPrefs.socialInsuranceMonthly * 12)
        val special = screen.form.addFormField(R.string.calc_annual_special, FieldType.AMOUNT, CalcPrefs.loadDeductionMonthlyTotal() * 12)
        screen.submit.setOnClickListener {
            // The comprehensive taxable income without the bonus, which can be negative (annualTax
            // gives 0 for it). E.g. 120,000 salary less 60,000, 12,000 social and 12,000 special
            // leaves 36,000, the top of the 3% bracket.
            val other = salary.value() - ComprehensiveIncomeCalculator.BASIC_DEDUCTION_ANNUAL - social.value() - special.value()
            // With a 36,000 bonus on that 36,000: on its own, 36,000 / 12 = 3,000 falls in the 3%
            // monthly bracket, giving 1,080; combined, annualTax(72,000) 4,680 less
            // annualTax(36,000) 1,080 gives 3,600.
            val r = ComprehensiveIncomeCalculator.compareAnnualBonus(BonusInput(bonus.value(), other))
            val summary = getString(
                R.string.calc_result_bonus,
                Money.format(r.standaloneTax), Money.format(r.standaloneNet),
                Money.format(r.combinedTax), Money.format(r.combinedNet)
            )
            screen.result.text = summary
            // The record keeps only the bonus amount as a param; the salary and deduction fields
            // are not stored.
            HistoryStore.save(HistoryRecord(title, summary, "bonus", mapOf("bonus" to bonus.value())))
        }
    }
}
