/* The shared frame of the form screens (activity_form): title, form card, submit button, result. */
package com.mirotro.taxcalc.ui.calc

import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mirotro.taxcalc.R

class FormScreen(activity: AppCompatActivity, title: CharSequence) {
    init {
        activity.setContentView(R.layout.activity_form)
        activity.findViewById<TextView>(R.id.tv_form_title).text = title
        activity.title = title
    }

    val form: LinearLayout = activity.findViewById(R.id.ll_form)
    val submit: TextView = activity.findViewById(R.id.tv_form_submit)
    val result: TextView = activity.findViewById(R.id.tv_form_result)
}
