/*
 * Opens the calculator of a ToolRegistry tool: "home" (a month's salary by cumulative withholding),
 * "labor" and "manuscript" (pre-withholding of one payment) and "reverse_salary" (the gross salary
 * whose take-home is the one entered). The bonus and settlement tools have screens of their own,
 * which intent() picks. An unknown id shows calc_tool_not_found and closes. Each calculation is
 * saved to HistoryStore.
 */
package com.mirotro.taxcalc.ui.calc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.store.CalcPrefs
import com.mirotro.taxcalc.store.HistoryRecord
import com.mirotro.taxcalc.store.HistoryStore
import com.mirotro.taxcalc.tax.ComprehensiveIncomeCalculator
import com.mirotro.taxcalc.tax.Money
import com.mirotro.taxcalc.tax.SalaryInput
import com.mirotro.taxcalc.tax.WithholdingIncomeCalculator
import com.mirotro.taxcalc.tax.WithholdingIncomeType
import com.mirotro.taxcalc.tool.FieldType
import com.mirotro.taxcalc.tool.ToolRegistry
import com.mirotro.taxcalc.ui.bonus.AnnualBonusActivity
import com.mirotro.taxcalc.ui.settlement.SettlementActivity
import com.mirotro.taxcalc.ui.widget.addFormField

class CalculatorActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, which matches no tool, so it takes the
        // not-found path.
        val spec = ToolRegistry.find(intent.getStringExtra(EXTRA_TOOL_ID).orEmpty())
        if (spec == null) {
            Toast.makeText(this, R.string.calc_tool_not_found, Toast.LENGTH_SHORT).show()
            // finish does not stop onCreate, so the return keeps the screen from being built.
            finish()
            return
        }
        val title = getString(spec.titleRes)
        val screen = FormScreen(this, title)
        // Each branch adds its fields once and yields a closure that reads them at submit time,
        // giving the summary text and the params stored with the history record.
        val compute: () -> Pair<String, Map<String, Any>> = when (spec.id) {
            "home" -> {
                // Destructuring depends on addCalcPrefsFields returning salary, social insurance,
                // months and deduction in that order.
                val (salary, social, months, special) = screen.addCalcPrefsFields(R.string.calc_special_monthly)
                // E.g. 10,000 salary with no deductions gives 5,000 taxable a month; in month 3
                // the cumulative tax is annualTax(15,000) = 450 less 300 for two months, so 150
                // this month and 9,850 net.
                fun() = ComprehensiveIncomeCalculator.cumulativeWithholding(
                    SalaryInput(salary.value(), months.value().toInt(), social.value(), special.value())
                ).let { r ->
                    getString(R.string.calc_result_salary, Money.format(r.taxThisMonth), Money.format(r.netIncome), Money.format(r.cumulativeTax)) to
                        mapOf("salary" to salary.value(), "social" to social.value(), "months" to months.value())
                }
            }
            "labor", "manuscript" -> {
                val type = if (spec.id == "labor") WithholdingIncomeType.LABOR else WithholdingIncomeType.MANUSCRIPT
                val gross = screen.form.addFormField(R.string.calc_gross_amount, FieldType.AMOUNT, 3000.0)
                // E.g. 3,000 labor: 3,000 - 800 = 2,200 taxable at 20% gives 440 tax and 2,560
                // net; as manuscript, 2,200 × 0.7 = 1,540 gives 308 tax.
                fun() = WithholdingIncomeCalculator.calculate(type, gross.value()).let { r ->
                    getString(R.string.calc_result_withholding, Money.format(r.tax), Money.format(r.netIncome)) to
                        mapOf<String, Any>("gross" to gross.value())
                }
            }
            else -> {
                // Reached by "reverse_salary" and by any other registered id that intent does not
                // send elsewhere.
                val takeHome = screen.form.addFormField(R.string.calc_take_home_monthly, FieldType.AMOUNT, 8000.0)
                val social = screen.form.addFormField(R.string.calc_social_monthly, FieldType.AMOUNT, CalcPrefs.socialInsuranceMonthly)
                val special = screen.form.addFormField(R.string.calc_special_monthly, FieldType.AMOUNT, CalcPrefs.loadDeductionMonthlyTotal())
                fun(): Pair<String, Map<String, Any>> {
                    // Month 1 of cumulative withholding, so the tax is annualTax on a single
                    // month's taxable income.
                    val salary = { gross: Double ->
                        ComprehensiveIncomeCalculator.cumulativeWithholding(SalaryInput(gross, 1, social.value(), special.value()))
                    }
                    // Take-home grows with the gross salary, so halving the range finds the gross.
                    var low = 0.0
                    // E.g. 8,000 take-home with no social insurance gives 26,000 as the top of the
                    // search range.
                    var high = (takeHome.value() + social.value()) * 2 + 10000.0
                    // Sixty halvings shrink the range by 2^60, far below a fen; each step moves
                    // high only to a gross whose net reaches the take-home.
                    repeat(60) {
                        val mid = (low + high) / 2
                        if (salary(mid).netIncome < takeHome.value()) low = mid else high = mid
                    }
                    // high is used rather than the midpoint because its net reaches the take-home.
                    // E.g. 8,000 take-home with no deductions: 0.97 × G + 150 = 8,000 gives G ≈
                    // 8,092.78, with 92.78 tax.
                    val gross = Money.round(high)
                    // salary(gross) recomputes the tax at the rounded gross, so the tax shown
                    // matches the gross shown.
                    return getString(R.string.calc_result_reverse, Money.format(gross), Money.format(salary(gross).taxThisMonth)) to
                        mapOf("take_home" to takeHome.value())
                }
            }
        }
        screen.submit.setOnClickListener {
            // compute reads the fields at click time, so edits made after the screen opens are
            // used.
            val (summary, params) = compute()
            screen.result.text = summary
            // Every click adds a new record, even when the inputs are unchanged.
            HistoryStore.save(HistoryRecord(title = title, summary = summary, toolId = spec.id, params = params))
        }
    }

    companion object {
        private const val EXTRA_TOOL_ID = "extra_tool_id"

        /**
         * Sends "bonus" and "settlement" to their own screens; every other id, known or not, comes
         * here as an extra, and onCreate rejects the unknown ones.
         */
        fun intent(context: Context, toolId: String): Intent = when (toolId) {
            "bonus" -> Intent(context, AnnualBonusActivity::class.java)
            "settlement" -> Intent(context, SettlementActivity::class.java)
            else -> Intent(context, CalculatorActivity::class.java).putExtra(EXTRA_TOOL_ID, toolId)
        }
    }
}
