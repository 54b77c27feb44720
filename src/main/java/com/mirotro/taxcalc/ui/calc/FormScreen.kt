/* The shared frame of the form screens (activity_form): title, form card, submit button, result. */
package com.mirotro.taxcalc.ui.calc

import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.store.CalcPrefs
import com.mirotro.taxcalc.tool.FieldType
import com.mirotro.taxcalc.tool.SelectOption
import com.mirotro.taxcalc.ui.widget.FormFieldView
import com.mirotro.taxcalc.ui.widget.addFormField

/**
 * Build it in onCreate before touching any view. The init block runs before the property
 * initializers below because it is declared first, so findViewById sees the inflated layout; if
 * init were moved below them, the non-null lookups would fail.
 */
class FormScreen(activity: AppCompatActivity, title: CharSequence) {
    init {
        activity.setContentView(R.layout.activity_form)
        activity.findViewById<TextView>(R.id.tv_form_title).text = title
        activity.title = title
    }

    /**
     * addFormField appends fields to this container in call order, which sets their order on
     * screen.
     */
    val form: LinearLayout = activity.findViewById(R.id.ll_form)
    val submit: TextView = activity.findViewById(R.id.tv_form_submit)
    val result: TextView = activity.findViewById(R.id.tv_form_result)

    /** Monthly salary, social insurance, months paid and deductions, filled from CalcPrefs. */
    fun addCalcPrefsFields(@StringRes deductionLabelRes: Int): List<FormFieldView> = listOf(
        form.addFormField(R.string.calc_salary_monthly, FieldType.AMOUNT, CalcPrefs.monthlySalary),
        form.addFormField(R.string.calc_social_monthly, FieldType.AMOUNT, CalcPrefs.socialInsuranceMonthly),
        form.addFormField(
            R.string.calc_months_paid, FieldType.SELECT, CalcPrefs.monthsPaid.toDouble(),
            selectOptions = (1..12).map { SelectOption(it.toDouble(), "${it} 月") }
        ),
        form.addFormField(deductionLabelRes, FieldType.AMOUNT, CalcPrefs.loadDeductionMonthlyTotal())
    )
}
