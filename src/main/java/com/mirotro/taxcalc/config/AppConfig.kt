/*
 * Holds fixed constants for the app's external web pages, contact and filing fields, and the
 * splash-screen countdown length; they are read directly and need no setup.
 */
package com.mirotro.taxcalc.config

object AppConfig {
    const val CONTACT_EMAIL = ""

    const val ABOUT_US_URL = "https://app.taxcalc.example/about"

    const val APP_STORE_URL = "https://app.taxcalc.example/app"

    const val BUSINESS_COOPERATION_URL = "https://app.taxcalc.example/business"
    /**
     * The privacy policy and user agreement pages share one path prefix and differ only in the
     * last segment.
     */
    const val PRIVACY_POLICY_URL = "https://app.taxcalc.example/agreement/YOUR_APP_ID/privacy"
    const val USER_AGREEMENT_URL = "https://app.taxcalc.example/agreement/YOUR_APP_ID/user"
    const val ICP_NUMBER = ""

    // 开屏倒计时秒数
    const val SPLASH_COUNTDOWN_SECONDS: Int = 3
}
