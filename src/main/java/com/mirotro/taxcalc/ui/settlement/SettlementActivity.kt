/*
 * The annual settlement: the year's salary, labor remuneration and manuscript fees (each counted as
 * the annual comprehensive income takes it) less the deductions, taxed by the annual table and
 * set against the tax already withheld; saves a history record.
 */
package com.mirotro.taxcalc.ui.settlement

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.store.CalcPrefs
import com.mirotro.taxcalc.store.HistoryRecord
import com.mirotro.taxcalc.store.HistoryStore
import com.mirotro.taxcalc.tax.ComprehensiveIncomeCalculator
import com.mirotro.taxcalc.tax.Money
import com.mirotro.taxcalc.tax.SettlementInput
import com.mirotro.taxcalc.tax.WithholdingIncomeCalculator
import com.mirotro.taxcalc.tax.WithholdingIncomeType
import com.mirotro.taxcalc.tool.FieldType
import com.mirotro.taxcalc.ui.calc.FormScreen
import com.mirotro.taxcalc.ui.widget.addFormField

class SettlementActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = getString(R.string.fengnian_toolbox_settlement)
        val screen = FormScreen(this, title)
        // Annual defaults are CalcPrefs' monthly values times 12; labor, manuscript and tax paid
        // start at 0.
        val salary = screen.form.addFormField(R.string.calc_annual_salary, FieldType.AMOUNT, CalcPrefs.monthlySalary * 12)
        val labor = screen.form.addFormField(R.string.calc_annual_labor, FieldType.AMOUNT, 0.0)
        val manuscript = screen.form.addFormField(R.string.calc_annual_manuscript, FieldType.AMOUNT, 0.0)
        val social = screen.form.addFormField(R.string.calc_annual_social, FieldType.AMOUNT, CalcPrefs.socialInsuranceMonthly * 12)
        val special = screen.form.addFormField(R.string.calc_annual_special, FieldType.AMOUNT, CalcPrefs.loadDeductionMonthlyTotal() * 12)
        val paid = screen.form.addFormField(R.string.calc_annual_tax_paid, FieldType.AMOUNT, 0.0)
        screen.submit.setOnClickListener {
            // E.g. 120,000 salary, 10,000 labor (8,000 counted), 12,000 social and 12,000 special:
            // 128,000 - 84,000 = 44,000 taxable, 44,000 × 10% - 2,520 = 1,880; with nothing paid,
            // 1,880 is owed.
            val r = ComprehensiveIncomeCalculator.annualSettlement(
                SettlementInput(
                    annualSalaryIncome = salary.value(),
                    annualLaborIncome = WithholdingIncomeCalculator.calculate(WithholdingIncomeType.LABOR, labor.value()).annualIncluded,
                    annualManuscriptIncome = WithholdingIncomeCalculator.calculate(WithholdingIncomeType.MANUSCRIPT, manuscript.value()).annualIncluded,
                    annualSocialInsurance = social.value(),
                    annualSpecialDeduction = special.value(),
                    annualTaxPaid = paid.value()
                )
            )
            // When the tax paid equals the tax payable, both refund and additionalTax are 0, so
            // the refund text shows 0.00.
            val summary = if (r.additionalTax > 0) {
                getString(R.string.calc_result_settlement_pay, Money.format(r.taxPayable), Money.format(r.additionalTax))
            } else {
                getString(R.string.calc_result_settlement_refund, Money.format(r.taxPayable), Money.format(r.refund))
            }
            screen.result.text = summary
            // Only the salary is kept as a param.
            HistoryStore.save(HistoryRecord(title, summary, "settlement", mapOf("salary" to salary.value())))
        }
    }
}
