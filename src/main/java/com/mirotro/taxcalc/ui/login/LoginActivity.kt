/*
 * Phone-number sign-in. Stand-in: the sign-in service has no server here, so a valid mainland
 * mobile number (11 digits starting with 1) is accepted on the spot with a locally made token,
 * stored through UserPrefs, and the screen returns RESULT_OK with extra_login_success = true.
 * An invalid number shows an error and the screen stays.
 */
package com.mirotro.taxcalc.ui.login

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.util.UserPrefs
import java.util.UUID

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val phone = findViewById<EditText>(R.id.et_login_phone)
        val nickname = findViewById<EditText>(R.id.et_login_nickname)
        findViewById<TextView>(R.id.tv_login_submit).setOnClickListener {
            val number = phone.text.toString().trim()
            if (!PHONE.matches(number)) {
                phone.error = getString(R.string.login_invalid_phone)
                Toast.makeText(this, R.string.login_invalid_phone, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            UserPrefs.saveLogin(number, nickname.text.toString().trim(), "local-" + UUID.randomUUID())
            setResult(RESULT_OK, Intent().putExtra("extra_login_success", true))
            finish()
        }
    }

    private companion object {
        val PHONE = Regex("^1\\d{10}$")
    }
}
