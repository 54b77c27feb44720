/* Shows the app's name and version. */
package com.mirotro.taxcalc.ui.about

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mirotro.taxcalc.BuildConfig
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.ui.calc.FormScreen

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FormScreen sets the content view, so it has to be built before any view is touched; this
        // plain page reuses the form frame.
        val screen = FormScreen(this, getString(R.string.app_name))
        // Hidden because the page has nothing to submit.
        screen.submit.visibility = View.GONE
        screen.form.addView(TextView(this).apply {
            // mine_version is a format string that takes the BuildConfig version name as its
            // argument.
            text = getString(R.string.mine_version, BuildConfig.VERSION_NAME)
            setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
        })
    }
}
