/*
 * Shows a consent dialog for the privacy policy and user agreement. Each document link opens its
 * page in WebViewActivity. The agree button is enabled only while the checkbox is checked. Either
 * button dismisses the dialog and then calls its own callback. After the dialog is shown, a posted
 * task limits the height of the scrolling text to part of the screen.
 */
package com.mirotro.taxcalc.ui.privacy

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.ui.webview.WebViewActivity

object PrivacyGuideDialog {

    private const val MAX_HEIGHT_RATIO = 0.62f

    fun show(activity: Activity, onAgreed: () -> Unit, onDisagreed: () -> Unit) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy_guide, null)

        view.findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            WebViewActivity.start(
                activity,
                "https://legal.example/agreement/APP_ID/privacy",
                activity.getString(R.string.privacy_policy_title)
            )
        }
        view.findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            WebViewActivity.start(
                activity,
                "https://legal.example/agreement/APP_ID/user",
                activity.getString(R.string.user_agreement_title)
            )
        }

        val cbAgree = view.findViewById<CheckBox>(R.id.cb_agree)
        val btnAgree = view.findViewById<TextView>(R.id.btn_agree)
        // The agree button's enabled state follows the checkbox from here on; its starting state
        // comes from the layout.
        cbAgree.setOnCheckedChangeListener { _, checked ->
            btnAgree.isEnabled = checked
        }

        // Because the dialog is not cancelable, back presses and outside touches do not close it.
        val dialog = MaterialAlertDialogBuilder(
            activity,
            R.style.ThemeOverlay_TaxCalc_Dialog
        )
            .setView(view)
            .setCancelable(false)
            .create()
        // Dismissing before the callback means the callback runs with the dialog already gone.
        btnAgree.setOnClickListener {
            dialog.dismiss()
            onAgreed()
        }
        view.findViewById<View>(R.id.btn_disagree).setOnClickListener {
            dialog.dismiss()
            onDisagreed()
        }

        dialog.show()

        // Cap the content height to a fraction of the screen once it has been measured
        val scroll = view.findViewById<ScrollView>(R.id.sv_content)
        // The task is posted so it runs after a layout pass, when measuredHeight has been set;
        // read straight away, it would still be 0.
        scroll.post {
            // For example, on a 2000px-tall screen maxH is 1240, so 1500px of content shrinks the
            // scroll view to 1240 and 1000px is left alone.
            val maxH = (activity.resources.displayMetrics.heightPixels * MAX_HEIGHT_RATIO).toInt()
            val child = scroll.getChildAt(0)
            // With no child the height counts as 0, so the scroll view is never resized.
            val contentH = child?.measuredHeight ?: 0
            if (contentH > maxH) {
                val lp = scroll.layoutParams
                lp.height = maxH
                scroll.layoutParams = lp
            }
        }
    }
}
