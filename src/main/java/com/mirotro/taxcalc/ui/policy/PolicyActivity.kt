/* Lists the privacy policy and the user agreement; each opens its AppConfig page in WebViewActivity. */
package com.mirotro.taxcalc.ui.policy

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.config.AppConfig
import com.mirotro.taxcalc.ui.calc.FormScreen
import com.mirotro.taxcalc.ui.webview.WebViewActivity

class PolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screen = FormScreen(this, getString(R.string.mine_policy_title))
        screen.submit.visibility = View.GONE
        // Each pair is a title resource and the page it opens; the title is also passed on as the
        // web page's title.
        listOf(
            R.string.privacy_policy_title to AppConfig.PRIVACY_POLICY_URL,
            R.string.user_agreement_title to AppConfig.USER_AGREEMENT_URL
        ).forEach { (titleRes, url) ->
            screen.form.addView(TextView(this).apply {
                setText(titleRes)
                setTextColor(ContextCompat.getColor(context, R.color.brand_600))
                // These padding values are pixels, not dp, so the spacing varies with screen
                // density.
                setPadding(0, 24, 0, 24)
                // this@PolicyActivity is needed because, inside apply, this is the TextView.
                setOnClickListener { WebViewActivity.start(this@PolicyActivity, url, getString(titleRes)) }
            })
        }
    }
}
