/* Shows a title and loads a URL in a WebView. */
package com.mirotro.taxcalc.ui.webview

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mirotro.taxcalc.R

/**
 * Displays one page whose title and URL both arrive as intent extras, normally written by start.
 */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        // A missing title extra becomes an empty string, so the header and window title are blank
        // instead of null.
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        findViewById<TextView>(R.id.tv_web_title).text = title
        // The same text is also set as the activity title, which the toolbar and task switcher can
        // show.
        this.title = title
        // A missing URL extra loads an empty string instead of failing.
        findViewById<WebView>(R.id.web_view).loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
    }

    companion object {
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"

        /**
         * The extra keys are private, so start is the only intent builder here that fills them.
         */
        fun start(activity: Activity, url: String, title: String) {
            activity.startActivity(
                Intent(activity, WebViewActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title)
            )
        }
    }
}
