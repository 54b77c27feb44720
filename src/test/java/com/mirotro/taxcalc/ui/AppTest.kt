/*
 * Drives the app's screens under Robolectric and checks what each one shows and stores. The flows
 * are the privacy guide on first start, tab switching, the toolbox search, FormFieldView, a labor
 * calculation that lands in the Mine tab's history, an unknown tool id, and login and logout.
 * Activities are built with buildActivity(...).setup(), and clicks go to views found by id.
 * Dialogs, toasts, results and started activities are read back through Robolectric shadows.
 * Consent and login live in UserPrefs, so tests that want the main screen without the guide set
 * privacyAgreed first.
 */
package com.mirotro.taxcalc.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.tool.FieldType
import com.mirotro.taxcalc.tool.SelectOption
import com.mirotro.taxcalc.tool.ToolCategory
import com.mirotro.taxcalc.tool.ToolRegistry
import com.mirotro.taxcalc.ui.calc.CalculatorActivity
import com.mirotro.taxcalc.ui.login.LoginActivity
import com.mirotro.taxcalc.ui.main.MainActivity
import com.mirotro.taxcalc.ui.widget.FormFieldView
import com.mirotro.taxcalc.ui.widget.addFormField
import com.mirotro.taxcalc.util.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {

    /**
     * A getter, so each use asks Robolectric for the current test's Application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each call builds a new MainActivity, which shows the privacy guide again unless consent is
     * already stored.
     */
    private fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Collects text depth-first from every TextView, including hidden ones, because visibility is
     * not checked.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The tool id reaches CalculatorActivity only through the intent that
     * CalculatorActivity.intent builds.
     */
    private fun calculator(toolId: String): Activity =
        Robolectric.buildActivity(CalculatorActivity::class.java, CalculatorActivity.intent(app, toolId)).setup().get()

    @Test
    fun privacyGuideOnFirstStartOnly() {
        startMain()
        val dialog = ShadowDialog.getLatestDialog()
        // With no consent stored, the guide dialog is open as soon as MainActivity has been set
        // up.
        assertTrue(dialog.isShowing)
        val agree = dialog.findViewById<TextView>(R.id.btn_agree)
        // Ticking the checkbox is what the test expects to enable the agree button.
        dialog.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        assertTrue(agree.isEnabled)
        agree.performClick()
        // Agreeing both closes the dialog and stores consent.
        assertFalse(dialog.isShowing)
        assertTrue(UserPrefs.privacyAgreed)
        startMain()
        // A second start opens no new dialog, so the latest dialog is still the one dismissed
        // above.
        assertEquals(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun disagreeClosesTheApp() {
        val main = startMain()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_disagree).performClick()
        // Disagreeing finishes the main activity and leaves consent unset.
        assertTrue(main.isFinishing)
        assertFalse(UserPrefs.privacyAgreed)
    }

    @Test
    fun eachTabShowsItsFragment() {
        UserPrefs.privacyAgreed = true
        val main = startMain()
        // The tab ids are listed in the same order as the selectTab indices used elsewhere: 2 is
        // the toolbox and 3 is Mine.
        val tabs = listOf(R.id.tv_tab_ledger, R.id.tv_tab_family, R.id.tv_tab_toolbox, R.id.tv_tab_mine)
        val names = listOf("IncomeLedgerHomeFragment", "FamilyDeductionSplitFragment", "ToolboxFragment", "MineFragment")
        tabs.forEachIndexed { i, tab ->
            main.findViewById<TextView>(tab).performClick()
            val shown = main.supportFragmentManager.fragments.filter { it.isVisible }
            // Exactly one fragment may be visible after each click, so switching tabs must hide
            // the previous page.
            assertEquals(names[i], shown.single().javaClass.simpleName)
        }
    }

    @Test
    fun toolboxKeywordFindsLabor() {
        assertEquals("labor", ToolRegistry.find("labor")!!.id)
        assertNull(ToolRegistry.find("nope"))
        // reverse_salary exists as a tool but must not be listed in the TAX category.
        assertTrue(ToolRegistry.byCategory(ToolCategory.TAX).none { it.id == "reverse_salary" })
        UserPrefs.privacyAgreed = true
        val main = startMain()
        main.selectTab(2)
        // Upper-case "LAB" still matches the labor tool, so the search ignores case, and the count
        // label shows one result.
        main.findViewById<EditText>(R.id.et_search).setText("LAB")
        assertEquals(main.getString(R.string.toolbox_count, 1), main.findViewById<TextView>(R.id.tv_count).text.toString())
        assertTrue(main.getString(R.string.fengnian_toolbox_labor) in texts(main.findViewById(R.id.list_container)))
    }

    @Test
    fun formFieldsReportValuesAndChanges() {
        val form = LinearLayout(app)
        var changes = 0
        val amount = form.addFormField(R.string.calc_gross_amount, FieldType.AMOUNT, 3000.0)
        // A default of 2.0 matches the second option exactly, so the spinner starts at index 1.
        val select = form.addFormField(R.string.calc_months_paid, FieldType.SELECT, 2.0,
            selectOptions = listOf(SelectOption(1.0, "1"), SelectOption(2.0, "2"), SelectOption(3.0, "3")))
        assertEquals(3000.0, amount.value(), 0.0)
        assertEquals(2.0, select.value(), 0.0)
        // Listeners are set after both defaults have been applied, so only the two changes below
        // are counted.
        amount.setOnValueChanged { changes++ }
        select.setOnValueChanged { changes++ }
        (amount.getChildAt(1) as EditText).setText("12.5")
        assertEquals(12.5, amount.value(), 0.0)
        val spinner = select.getChildAt(1) as Spinner
        spinner.setSelection(2)
        // The spinner reports a selection only after it has been laid out and the main looper has
        // run, so measure, layout and idle all come before the checks.
        spinner.measure(0, 0)
        spinner.layout(0, 0, 100, 50)
        ShadowLooper.idleMainLooper()
        assertEquals(3.0, select.value(), 0.0)
        // One change comes from the text edit and one from the spinner.
        assertEquals(2, changes)
        // addFormField adds each field to the form, in call order.
        assertEquals(2, form.childCount)
        assertTrue(form.getChildAt(0) is FormFieldView)
    }

    @Test
    fun laborCalculationShowsTaxAndGoesToHistory() {
        val calc = calculator("labor")
        val field = calc.findViewById<LinearLayout>(R.id.ll_form).getChildAt(0) as FormFieldView
        (field.getChildAt(1) as EditText).setText("20000")
        calc.findViewById<View>(R.id.tv_form_submit).performClick()
        val result = calc.findViewById<TextView>(R.id.tv_form_result).text.toString()
        // Amounts appear with thousands separators and two decimals: 3,200 tax and 16,800 net for
        // 20,000.
        assertEquals(calc.getString(R.string.calc_result_withholding, "3,200.00", "16,800.00"), result)
        UserPrefs.privacyAgreed = true
        // A new MainActivity still lists the calculation, so the history record outlives the
        // calculator activity.
        val main = startMain()
        main.selectTab(3)
        val history = texts(main.findViewById(R.id.history_container))
        assertTrue(result in history)
        // The history row shows the tool's name beside the result text.
        assertTrue(main.getString(R.string.fengnian_toolbox_labor) in history)
    }

    @Test
    fun unknownToolClosesWithToast() {
        val calc = calculator("nope")
        // An unknown tool id makes the calculator finish itself while it is being created and show
        // a toast.
        assertTrue(calc.isFinishing)
        assertEquals(calc.getString(R.string.calc_tool_not_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loginAndLogoutFromMineTab() {
        UserPrefs.privacyAgreed = true
        val main = startMain()
        main.selectTab(3)
        main.findViewById<View>(R.id.ll_user_info).performClick()
        // Tapping the user row starts LoginActivity for a result, and its intent is taken here to
        // build that activity.
        val request = shadowOf(main).nextStartedActivityForResult
        val login = Robolectric.buildActivity(LoginActivity::class.java, request.intent).setup().get()
        val phone = login.findViewById<EditText>(R.id.et_login_phone)
        // Ten digits is rejected: the screen stays open and no login is saved.
        phone.setText("1381234567")
        login.findViewById<View>(R.id.tv_login_submit).performClick()
        assertFalse(login.isFinishing)
        assertFalse(UserPrefs.isLoggedIn)
        phone.setText("13812345678")
        login.findViewById<View>(R.id.tv_login_submit).performClick()
        // Eleven digits is accepted, and the screen finishes with RESULT_OK.
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // Robolectric does not pass the result back by itself, so it is delivered to MainActivity
        // by hand.
        shadowOf(main).receiveResult(request.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        // The Mine tab shows the saved phone number in masked form.
        assertEquals("138****5678", main.findViewById<TextView>(R.id.tv_user_info).text.toString())
        main.findViewById<View>(R.id.ll_logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The main looper is idled so the work posted by the button click runs before the checks.
        ShadowLooper.idleMainLooper()
        assertFalse(UserPrefs.isLoggedIn)
        assertEquals(main.getString(R.string.mine_not_logged_in), main.findViewById<TextView>(R.id.tv_user_info).text.toString())
    }
}
