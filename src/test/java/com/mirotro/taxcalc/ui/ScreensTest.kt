/*
 * Walks the main tabs and the calculator, preference, policy, about and web screens through their
 * user flows under Robolectric. Each test checks what the screen shows and what the stores hold
 * afterwards. startMain stores consent so the guide dialog does not open, then selects a tab. The
 * views helper flattens a view tree that texts and clickables then search, and next opens
 * whichever activity the last click started after checking its class. Bottom sheets and dialogs
 * are reached through ShadowDialog. Delayed work such as syncing is run by idling the main looper.
 */
package com.mirotro.taxcalc.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mirotro.taxcalc.BuildConfig
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.store.CalcPrefs
import com.mirotro.taxcalc.store.FamilyLedgerStore
import com.mirotro.taxcalc.store.HistoryRecord
import com.mirotro.taxcalc.store.HistoryStore
import com.mirotro.taxcalc.tax.IncomeCategory
import com.mirotro.taxcalc.tax.SyncState
import com.mirotro.taxcalc.ui.bonus.AnnualBonusActivity
import com.mirotro.taxcalc.ui.calc.CalculatorActivity
import com.mirotro.taxcalc.ui.main.MainActivity
import com.mirotro.taxcalc.ui.settlement.SettlementActivity
import com.mirotro.taxcalc.ui.webview.WebViewActivity
import com.mirotro.taxcalc.ui.widget.FormFieldView
import com.mirotro.taxcalc.util.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Consent is stored before the activity is built so no privacy dialog covers the tab.
     */
    private fun startMain(tab: Int): MainActivity {
        UserPrefs.privacyAgreed = true
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.selectTab(tab) }
    }

    /**
     * The list includes the root view itself, followed by its children depth-first.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Only views with a click listener count, so labels and containers without one are left out.
     */
    private fun clickables(view: View) = views(view).filter { it.hasOnClickListeners() }

    /** Opens the activity the last click started, with the intent it was given. */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // nextStartedActivity removes the intent from the queue, so calling next twice needs two
        // starts.
        val intent = shadowOf(from).nextStartedActivity
        // Fails early when the click opened a different screen than the one expected.
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Clicks the shared submit button and returns whatever the result view then shows.
     */
    private fun submit(activity: Activity): String {
        activity.findViewById<View>(R.id.tv_form_submit).performClick()
        return activity.findViewById<TextView>(R.id.tv_form_result).text.toString()
    }

    /**
     * Finds the latest dialog by its save button and climbs to that view's root, so all of the
     * sheet's views can be searched.
     */
    private fun sheet(): View = ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_sheet_save).rootView

    @Test
    fun ledgerAddFilterSyncEditDelete() {
        val main = startMain(0)
        main.findViewById<View>(R.id.tv_add_entry).performClick()
        val sheet = sheet()
        // Social insurance and the special deduction are zeroed so the preview depends only on
        // gross and month.
        listOf(R.id.et_sheet_social, R.id.et_sheet_special).forEach { sheet.findViewById<EditText>(it).setText("0") }
        sheet.findViewById<EditText>(R.id.et_sheet_gross).setText("20000")
        sheet.findViewById<View>(R.id.tv_sheet_month_picker).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // A January salary is withheld as the first month's: 15,000 taxable at 3%.
        assertEquals(main.getString(R.string.fengnian_ledger_entry_tax, "450.00"),
            sheet.findViewById<TextView>(R.id.tv_sheet_preview_tax).text.toString())
        // Child 1 of the category row switches the entry to labor, and the preview recomputes at
        // once: 3,200 on 20,000.
        sheet.findViewById<LinearLayout>(R.id.ll_sheet_categories).getChildAt(1).performClick()
        assertEquals(main.getString(R.string.fengnian_ledger_entry_tax, "3,200.00"),
            sheet.findViewById<TextView>(R.id.tv_sheet_preview_tax).text.toString())
        // Saving stores one labor entry netting 16,800, and the annual total updates straight
        // away.
        sheet.findViewById<View>(R.id.tv_sheet_save).performClick()
        val entry = FamilyLedgerStore.loadEntries().single()
        assertEquals(IncomeCategory.LABOR, entry.category)
        assertEquals(16800.0, entry.netAmount, 0.0)
        assertEquals("¥20,000.00", main.findViewById<TextView>(R.id.tv_annual_gross).text.toString())
        // Syncing is delayed work, so the entry turns SYNCED only after the looper runs one second
        // ahead.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(SyncState.SYNCED, FamilyLedgerStore.loadEntries().single().syncState)

        val timeline = main.findViewById<View>(R.id.ll_timeline_container)
        val pills = main.findViewById<LinearLayout>(R.id.ll_filter_pills)
        pills.getChildAt(1).performClick()
        // Pill 1 filters the new entry out, leaving no clickable row in the timeline.
        assertTrue(clickables(timeline).isEmpty())
        pills.getChildAt(2).performClick()
        // Pill 2 shows the entry again, and tapping its row reopens the sheet for editing.
        clickables(timeline).single().performClick()
        sheet().findViewById<View>(R.id.tv_sheet_delete).performClick()
        // Deleting from the sheet removes the only stored entry.
        assertTrue(FamilyLedgerStore.loadEntries().isEmpty())
    }

    @Test
    fun familySplitSavesReport() {
        val main = startMain(1)
        // Spouse A supports the elderly alone: 3,000 a month on top of the child and mortgage.
        ((main.findViewById<LinearLayout>(R.id.ll_couple_form).getChildAt(3) as ViewGroup).getChildAt(1) as Spinner).setSelection(2)
        // The looper runs the spinner's selection callback, which recomputes the split.
        ShadowLooper.idleMainLooper()
        val saved = main.findViewById<TextView>(R.id.tv_tax_saved).text.toString()
        assertTrue(saved.isNotBlank())
        main.findViewById<View>(R.id.tv_save_report).performClick()
        // The saved report records 6,000 a month of special deductions for spouse A.
        assertEquals(6000.0, FamilyLedgerStore.loadReports().single().spouseASpecialMonthly, 0.0)
        // Once a report exists, the empty-state text is gone from the saved reports list.
        assertTrue(main.getString(R.string.fengnian_family_reports_empty) !in texts(main.findViewById(R.id.ll_saved_reports)))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(SyncState.SYNCED, FamilyLedgerStore.loadReports().single().syncState)
    }

    @Test
    fun toolboxTilesOpenCalculators() {
        val main = startMain(2)
        // The featured tiles are expected in the same order as the screens listed below. zip stops
        // at whichever list is shorter.
        val tiles = clickables(main.findViewById(R.id.ll_featured_grid))
        val screens = listOf(AnnualBonusActivity::class.java, SettlementActivity::class.java,
            CalculatorActivity::class.java, CalculatorActivity::class.java)
        // Each tile must start its own activity, and next consumes that start before the following
        // click.
        tiles.zip(screens).forEach { (tile, screen) -> tile.performClick(); next(main, screen) }
        clickables(main.findViewById(R.id.list_container)).first().performClick()
        val home = next(main, CalculatorActivity::class.java)
        // The first toolbox list entry opens the calculator for the home tool, titled by its
        // string.
        assertEquals(main.getString(R.string.tool_home_title), home.findViewById<TextView>(R.id.tv_form_title).text.toString())
    }

    @Test
    fun bonusAndSettlementCalculate() {
        val bonus = Robolectric.buildActivity(AnnualBonusActivity::class.java).setup().get()
        // The bonus screen's defaults give a standalone tax of 1,080.
        assertTrue(submit(bonus).contains("1,080.00"))
        val settlement = Robolectric.buildActivity(SettlementActivity::class.java).setup().get()
        // The settlement screen's defaults give 3,480 to pay.
        assertEquals(settlement.getString(R.string.calc_result_settlement_pay, "3,480.00", "3,480.00"), submit(settlement))
        // History lists the newest record first, so settlement comes before bonus.
        assertEquals(listOf("settlement", "bonus"), HistoryStore.load().map { it.toolId })
    }

    @Test
    fun reverseSalaryFindsGross() {
        val calc = Robolectric.buildActivity(CalculatorActivity::class.java,
            CalculatorActivity.intent(org.robolectric.RuntimeEnvironment.getApplication(), "reverse_salary")).setup().get()
        (calc.findViewById<LinearLayout>(R.id.ll_form).getChildAt(0) as FormFieldView).let { (it.getChildAt(1) as EditText).setText("9850") }
        // A net monthly income of 9,850 is worked back to a gross of 10,000.
        assertTrue(submit(calc).contains("10,000.00"))
    }

    @Test
    fun mineHistoryReuseAndClear() {
        HistoryStore.save(HistoryRecord("home", "s", "home", mapOf("salary" to 15000.0, "social" to 1800.0, "months" to 3.0)))
        val main = startMain(3)
        // Reusing a record copies its params into CalcPrefs, with months stored as 3.0 and read
        // back as 3.
        main.findViewById<View>(R.id.btn_reuse).performClick()
        assertEquals(15000.0, CalcPrefs.monthlySalary, 0.0)
        assertEquals(3, CalcPrefs.monthsPaid)
        main.findViewById<View>(R.id.tv_history_clear).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(HistoryStore.load().isEmpty())
        // With no records left, the empty-history text is shown.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_history_empty).visibility)
    }

    @Test
    fun mineMenuOpensPrefsPolicyAndAbout() {
        val main = startMain(3)
        val menu = clickables(main.findViewById(R.id.menu_container))
        // Menu items are taken by position: 0 opens calculation preferences, 1 the policy screen
        // and 3 about. Item 2 is not used.
        menu[0].performClick()
        val prefs = next(main, com.mirotro.taxcalc.ui.prefs.CalcPrefsActivity::class.java)
        (prefs.findViewById<LinearLayout>(R.id.ll_form).getChildAt(0) as FormFieldView).let { (it.getChildAt(1) as EditText).setText("12345") }
        prefs.findViewById<View>(R.id.tv_form_submit).performClick()
        assertEquals(12345.0, CalcPrefs.monthlySalary, 0.0)
        menu[1].performClick()
        val policy = next(main, com.mirotro.taxcalc.ui.policy.PolicyActivity::class.java)
        // The first clickable row on the policy screen opens the privacy policy in the web screen
        // with its title.
        clickables(policy.findViewById(R.id.ll_form)).first().performClick()
        val web = next(policy, WebViewActivity::class.java)
        assertEquals(main.getString(R.string.privacy_policy_title), web.findViewById<TextView>(R.id.tv_web_title).text.toString())
        menu[3].performClick()
        val about = next(main, com.mirotro.taxcalc.ui.about.AboutActivity::class.java)
        // The about screen shows the build's version name through the version string.
        assertTrue(main.getString(R.string.mine_version, BuildConfig.VERSION_NAME) in texts(about.window.decorView))
    }

    @Test
    fun privacyLinksOpenWebView() {
        // No consent is set here, so the privacy guide is showing and its user agreement link can
        // be clicked.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_user_agreement).performClick()
        val web = next(main, WebViewActivity::class.java)
        assertEquals(main.getString(R.string.user_agreement_title), web.findViewById<TextView>(R.id.tv_web_title).text.toString())
    }
}
