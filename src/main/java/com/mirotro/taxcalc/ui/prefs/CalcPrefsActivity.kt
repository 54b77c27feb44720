/* Edits the calculators' defaults in CalcPrefs and saves them. */
package com.mirotro.taxcalc.ui.prefs

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.store.CalcPrefs
import com.mirotro.taxcalc.tool.FieldType
import com.mirotro.taxcalc.tool.SelectOption
import com.mirotro.taxcalc.ui.calc.FormScreen
import com.mirotro.taxcalc.ui.widget.addFormField

class CalcPrefsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screen = FormScreen(this, getString(R.string.mine_prefs_title))
        val salary = screen.form.addFormField(R.string.calc_salary_monthly, FieldType.AMOUNT, CalcPrefs.monthlySalary)
        val social = screen.form.addFormField(R.string.calc_social_monthly, FieldType.AMOUNT, CalcPrefs.socialInsuranceMonthly)
        val months = screen.form.addFormField(
            R.string.calc_months_paid, FieldType.SELECT, CalcPrefs.monthsPaid.toDouble(),
            selectOptions = (1..12).map { SelectOption(it.toDouble(), "${it} 月") }
        )
        val deduction = screen.form.addFormField(R.string.calc_deduction_monthly, FieldType.AMOUNT, CalcPrefs.loadDeductionMonthlyTotal())
        screen.submit.setText(R.string.prefs_save)
        screen.submit.setOnClickListener {
            CalcPrefs.monthlySalary = salary.value()
            CalcPrefs.socialInsuranceMonthly = social.value()
            CalcPrefs.monthsPaid = months.value().toInt()
            CalcPrefs.saveDeductionMonthlyTotal(deduction.value())
            Toast.makeText(this, R.string.prefs_saved, Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
