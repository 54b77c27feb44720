/* Edits the calculators' defaults in CalcPrefs and saves them. */
package com.mirotro.taxcalc.ui.prefs

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.store.CalcPrefs
import com.mirotro.taxcalc.ui.calc.FormScreen

class CalcPrefsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screen = FormScreen(this, getString(R.string.mine_prefs_title))
        // The same four fields as the home calculator, prefilled from CalcPrefs, so the screen
        // opens on the current defaults.
        val (salary, social, months, deduction) = screen.addCalcPrefsFields(R.string.calc_deduction_monthly)
        screen.submit.setText(R.string.prefs_save)
        screen.submit.setOnClickListener {
            CalcPrefs.monthlySalary = salary.value()
            CalcPrefs.socialInsuranceMonthly = social.value()
            // The months field is a SELECT whose values run from 1.0 to 12.0, so toInt gives the
            // month directly.
            CalcPrefs.monthsPaid = months.value().toInt()
            CalcPrefs.saveDeductionMonthlyTotal(deduction.value())
            Toast.makeText(this, R.string.prefs_saved, Toast.LENGTH_SHORT).show()
            // Fields are filled when they are created, so screens opened after this one pick up
            // the new defaults.
            finish()
        }
    }
}
