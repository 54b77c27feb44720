/*
 * Drives the "mine" tab, which shows the login status, counts of ledger entries and reports, the
 * calculation history and a fixed menu of secondary screens. Views are bound once in
 * onViewCreated. Three refresh methods re-read UserPrefs, FamilyLedgerStore and HistoryStore and
 * rewrite those views on each resume, and the overview and history are also rewritten whenever the
 * tab is shown again. Login goes through an activity-result launcher that refreshes only on a
 * confirmed success. Logout and history clearing each pass a confirmation dialog, clear their
 * store and then refresh.
 */
package com.mirotro.taxcalc.ui.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.fragment.app.Fragment

import com.mirotro.taxcalc.BuildConfig
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.store.CalcPrefs
import com.mirotro.taxcalc.store.FamilyLedgerStore
import com.mirotro.taxcalc.store.HistoryRecord
import com.mirotro.taxcalc.store.HistoryStore
import com.mirotro.taxcalc.tool.ToolRegistry
import com.mirotro.taxcalc.ui.about.AboutActivity
import com.mirotro.taxcalc.ui.calc.CalculatorActivity
import com.mirotro.taxcalc.ui.login.LoginActivity
import com.mirotro.taxcalc.ui.policy.PolicyActivity
import com.mirotro.taxcalc.ui.prefs.CalcPrefsActivity
import com.mirotro.taxcalc.ui.widget.enableCardRipple
import com.mirotro.taxcalc.ui.widget.TabShell
import com.mirotro.taxcalc.util.UserPrefs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MineFragment : Fragment() {

    /**
     * These lateinit views are assigned in onViewCreated, and every refresh method first returns
     * when view is null, so they are not read before binding.
     */
    private lateinit var tvUserInfo: TextView
    private lateinit var tvLoginHint: TextView
    private lateinit var llLogout: LinearLayout
    private lateinit var tvLedgerCount: TextView
    private lateinit var tvFamilyCount: TextView
    private lateinit var historyContainer: LinearLayout
    private lateinit var historyEmpty: TextView
    private lateinit var historyClear: TextView
    private lateinit var menuContainer: LinearLayout
    /**
     * Lazy, so requireContext runs only on first use, after attachment; history items and menu
     * items are both inflated through it.
     */
    private val inflater: LayoutInflater by lazy { LayoutInflater.from(requireContext()) }

    /**
     * Registered as a field initializer because the result API requires registration before the
     * fragment is created. The display refreshes only when the result is RESULT_OK and the success
     * extra is true; a cancel or a missing extra leaves it as it was.
     */
    private val loginLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK &&
                result.data?.getBooleanExtra("extra_login_success", false) == true
            ) {
                refreshLoginState()
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_mine, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabShell.bindDecor(view, R.drawable.bg_tab_mine)
        TabShell.bindPromoImmersive(
            view,
            R.drawable.img_tab_promo_mine,
            R.string.tab_promo_mine_title,
            R.string.tab_promo_mine_subtitle
        )
        tvUserInfo = view.findViewById(R.id.tv_user_info)
        tvLoginHint = view.findViewById(R.id.tv_login_hint)
        llLogout = view.findViewById(R.id.ll_logout)
        tvLedgerCount = view.findViewById(R.id.tv_mine_ledger_count)
        tvFamilyCount = view.findViewById(R.id.tv_mine_family_count)
        historyContainer = view.findViewById(R.id.history_container)
        historyEmpty = view.findViewById(R.id.tv_history_empty)
        historyClear = view.findViewById(R.id.tv_history_clear)
        menuContainer = view.findViewById(R.id.menu_container)

        val llUserInfo = view.findViewById<LinearLayout>(R.id.ll_user_info)
        llUserInfo.enableCardRipple()
        // The whole user card toggles its action: a logged-in user gets the logout confirmation,
        // anyone else is sent to login.
        llUserInfo.setOnClickListener {
            if (UserPrefs.isLoggedIn) showLogoutConfirm() else goLogin()
        }
        llLogout.enableCardRipple()
        llLogout.setOnClickListener { showLogoutConfirm() }
        historyClear.enableCardRipple()
        historyClear.setOnClickListener { confirmClearHistory() }

        // buildMenu clears its container first, so a recreated view does not stack duplicate
        // entries.
        buildMenu()
        view.findViewById<TextView>(R.id.tv_version)
            .text = getString(R.string.mine_version, BuildConfig.VERSION_NAME)
    }

    /**
     * Login state is refreshed here as well because it can change on other screens;
     * onHiddenChanged refreshes only the counts and history.
     */
    override fun onResume() {
        super.onResume()
        refreshLoginState()
        refreshOverview()
        refreshHistory()
    }

    /**
     * A fragment shown again through a hide/show transaction gets no onResume, so the counts and
     * history are reloaded here when it becomes visible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            refreshOverview()
            refreshHistory()
        }
    }

    private fun refreshOverview() {
        // Counts are list sizes, so an empty store shows zero rather than hiding the text.
        if (view == null) return
        val ledgers = FamilyLedgerStore.loadEntries().size
        val families = FamilyLedgerStore.loadReports().size
        tvLedgerCount.text = getString(R.string.fengnian_mine_count_unit, ledgers)
        tvFamilyCount.text = getString(R.string.fengnian_mine_report_unit, families)
    }

    private fun refreshLoginState() {
        // This guard matters for the login callback, which can arrive while the fragment has no
        // view.
        if (view == null) return
        if (UserPrefs.isLoggedIn) {
            val phone = UserPrefs.maskPhone(UserPrefs.userPhone)
            val nickname = UserPrefs.nickname
            // For a nickname the line reads "nickname · masked phone"; with an empty nickname only
            // the masked phone is shown.
            tvUserInfo.text = if (nickname.isNotEmpty()) "$nickname · $phone" else phone
            tvLoginHint.text = getString(R.string.mine_logout)
            llLogout.visibility = View.VISIBLE
        } else {
            tvUserInfo.text = getString(R.string.mine_not_logged_in)
            tvLoginHint.text = getString(R.string.mine_login_now)
            llLogout.visibility = View.GONE
        }
    }

    private fun goLogin() {
        loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
    }

    private fun showLogoutConfirm() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.mine_logout_confirm_title)
            .setMessage(R.string.mine_logout_confirm_message)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                UserPrefs.clear()
                // After UserPrefs.clear the refresh switches the card to the logged-out text and
                // hides the logout row.
                refreshLoginState()
                Toast.makeText(requireContext(), R.string.mine_logout_done, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun refreshHistory() {
        // The list is rebuilt from scratch on every call. An empty list shows the empty label and
        // hides the clear button. A gap goes before every item except the first, so three records
        // give three items and two gaps.
        if (view == null) return
        val records = HistoryStore.load()
        historyEmpty.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
        historyClear.visibility = if (records.isEmpty()) View.GONE else View.VISIBLE
        historyContainer.removeAllViews()
        records.forEachIndexed { index, record ->
            if (index > 0) historyContainer.addView(cardGap())
            historyContainer.addView(createHistoryItem(record))
        }
    }

    private fun createHistoryItem(record: HistoryRecord): View {
        val item = inflater.inflate(R.layout.view_history_item, historyContainer, false)
        item.findViewById<TextView>(R.id.tv_title).text = record.title
        item.findViewById<TextView>(R.id.tv_summary).text = record.summary
        item.findViewById<TextView>(R.id.tv_time).text = relativeTime(record.timestamp)
        item.findViewById<TextView>(R.id.btn_reuse).setOnClickListener { reuse(record) }
        return item
    }

    private fun reuse(record: HistoryRecord) {
        // context can be null once the fragment is detached, and then the tap does nothing.
        val ctx = context ?: return
        // For the home tool, the stored values are copied back into CalcPrefs instead of opening a
        // screen. Each value is applied only if it is a Double, and months is truncated, so 6.0
        // becomes 6. The toast appears even when no value matched.
        if (record.toolId == TOOL_HOME) {
            (record.params[HISTORY_KEY_SALARY] as? Double)?.let { CalcPrefs.monthlySalary = it }
            (record.params[HISTORY_KEY_SOCIAL] as? Double)?.let { CalcPrefs.socialInsuranceMonthly = it }
            (record.params[HISTORY_KEY_MONTHS] as? Double)?.let { CalcPrefs.monthsPaid = it.toInt() }
            Toast.makeText(ctx, R.string.mine_history_reused, Toast.LENGTH_SHORT).show()
            return
        }
        // Any other tool id is looked up in ToolRegistry, and an id it does not know shows a toast
        // instead of launching.
        val spec = ToolRegistry.find(record.toolId)
        if (spec == null) {
            Toast.makeText(ctx, R.string.calc_tool_not_found, Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(CalculatorActivity.intent(ctx, spec.id))
    }

    private fun confirmClearHistory() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.mine_history_clear)
            .setMessage(R.string.mine_history_clear_confirm)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                HistoryStore.clear()
                refreshHistory()
                Toast.makeText(requireContext(), R.string.mine_history_cleared, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun relativeTime(timestamp: Long): String {
        // Buckets by elapsed milliseconds using integer division. 59 999 ms gives "just now", 150
        // 000 ms gives 2 minutes, 3.5 hours gives 3 hours, and 24 hours or more falls through to a
        // month-and-day date in the default locale. A timestamp in the future makes diff negative
        // and so also reads "just now".
        val diff = System.currentTimeMillis() - timestamp
        val min = 60_000L
        val hour = 60 * min
        val day = 24 * hour
        return when {
            diff < min -> getString(R.string.time_just_now)
            diff < hour -> getString(R.string.time_minutes_ago, (diff / min).toInt())
            diff < day -> getString(R.string.time_hours_ago, (diff / hour).toInt())
            else -> SimpleDateFormat("M月d日", Locale.getDefault()).format(Date(timestamp))
        }
    }

    /**
     * Pairs a title and a summary string resource with the action run when the row is tapped.
     */
    private class MenuEntry(
        val titleRes: Int,
        val summaryRes: Int,
        val onClick: () -> Unit
    )

    private fun buildMenu() {
        /**
         * The list order is the display order of the menu.
         */
        val entries = listOf(
            MenuEntry(R.string.mine_prefs_title, R.string.mine_prefs_desc) {
                startActivity(Intent(requireContext(), CalcPrefsActivity::class.java))
            },
            MenuEntry(R.string.mine_policy_title, R.string.mine_policy_desc) {
                startActivity(Intent(requireContext(), PolicyActivity::class.java))
            },
            MenuEntry(R.string.mine_feedback_title, R.string.mine_feedback_desc) {
                sendFeedbackMail()
            },
            MenuEntry(R.string.mine_about_title, R.string.mine_about_desc) {
                startActivity(Intent(requireContext(), AboutActivity::class.java))
            },
        )
        menuContainer.removeAllViews()
        entries.forEachIndexed { index, entry ->
            if (index > 0) menuContainer.addView(divider())
            val item = createMenuItem(entry)
            menuContainer.addView(item)
        }
    }

    private fun sendFeedbackMail() {
        // The subject is formatted from the app name and version. It is URI-encoded so that spaces
        // and other reserved characters survive in the mailto query, and no recipient is set.
        val subject = getString(
            R.string.feedback_mail_subject,
            getString(R.string.app_name),
            BuildConfig.VERSION_NAME
        )
        val mailUri = "mailto:?subject=${Uri.encode(subject)}".toUri()
        // Starting the activity throws when no app handles the mailto view intent, and that
        // failure is turned into a toast.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, mailUri))
        } catch (e: Exception) {
            Toast.makeText(requireContext(), R.string.feedback_no_mail_app, Toast.LENGTH_SHORT).show()
        }
    }

    private fun openAppStoreRating() {
        val ctx = requireContext()
        val marketUri = "market://details?id=${ctx.packageName}".toUri()
        val webUri = "https://downloads.example/app".toUri()
        val marketIntent = Intent(Intent.ACTION_VIEW, marketUri)
        val webIntent = Intent(Intent.ACTION_VIEW, webUri)
        try {
            startActivity(marketIntent)
        } catch (e: Exception) {
            try {
                startActivity(webIntent)
            } catch (e1: Exception) {
                Toast.makeText(
                    ctx,
                    getString(R.string.mine_rating_unavailable, getString(R.string.app_name)),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun createMenuItem(entry: MenuEntry): View {
        // Inflated against the container without attaching, so the item layout's params apply when
        // buildMenu adds it.
        val item = inflater.inflate(R.layout.view_mine_menu_item, menuContainer, false)
        item.findViewById<TextView>(R.id.tv_title).setText(entry.titleRes)
        item.findViewById<TextView>(R.id.tv_summary).setText(entry.summaryRes)
        item.enableCardRipple()
        item.setOnClickListener { entry.onClick() }
        return item
    }

    /**
     * A full-width line one pixel tall, placed between menu rows.
     */
    private fun divider(): View = View(requireContext()).apply {
        setBackgroundColor(ContextCompat.getColor(context, R.color.divider))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
    }

    /**
     * An empty spacer whose height comes from the element_gap dimension, placed between history
     * cards.
     */
    private fun cardGap(): View = View(requireContext()).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            resources.getDimensionPixelSize(R.dimen.element_gap)
        )
    }

    companion object {
        /**
         * reuse compares record.toolId against TOOL_HOME, and the other three constants are the
         * keys it reads from record.params.
         */
        private const val TOOL_HOME = "home"
        private const val HISTORY_KEY_SALARY = "salary"
        private const val HISTORY_KEY_SOCIAL = "social"
        private const val HISTORY_KEY_MONTHS = "months"
    }
}
