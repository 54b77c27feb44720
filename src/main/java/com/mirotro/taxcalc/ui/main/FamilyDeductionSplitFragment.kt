/*
 * Builds a form for two spouses' salary, social insurance and elderly deduction plus shared family
 * items, runs FamilyDeductionOptimizer on every field change, and renders the optimal plan's
 * totals, per-spouse summaries and advice rows. recalculate keeps the latest input and result in
 * lastInput and lastResult, and saveReport turns that pair into a FamilySplitReport. saveReport
 * stores the report in FamilyLedgerStore, then starts a sync through
 * MockFamilyLedgerSyncRepository on the view's lifecycle scope. refreshSavedReports rebuilds the
 * saved-report cards from the store on view creation, resume, unhide, save and sync completion.
 */
package com.mirotro.taxcalc.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.store.FamilyLedgerStore
import com.mirotro.taxcalc.store.MockFamilyLedgerSyncRepository
import com.mirotro.taxcalc.tax.FamilyDeductionOptimizer
import com.mirotro.taxcalc.tax.FamilyOptimizationResult
import com.mirotro.taxcalc.tax.FamilySplitReport
import com.mirotro.taxcalc.tax.FamilyTaxInput
import com.mirotro.taxcalc.tax.HousingMode
import com.mirotro.taxcalc.tax.Money
import com.mirotro.taxcalc.tax.SyncState
import com.mirotro.taxcalc.tool.FieldType
import com.mirotro.taxcalc.tool.SelectOption
import com.mirotro.taxcalc.ui.widget.FormFieldView
import com.mirotro.taxcalc.ui.widget.addFormField
import com.mirotro.taxcalc.ui.widget.enableCardRipple
import com.mirotro.taxcalc.ui.widget.TabShell

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * 更多 — 夫妻专项附加扣除分摊优化器。
 */
class FamilyDeductionSplitFragment : Fragment() {

    /**
     * The form fields are lateinit and only assigned in onViewCreated, so any read before then,
     * including from recalculate, throws UninitializedPropertyAccessException.
     */
    private lateinit var spouseASalaryField: FormFieldView
    private lateinit var spouseASocialField: FormFieldView
    private lateinit var spouseAElderlyField: FormFieldView
    private lateinit var spouseBSalaryField: FormFieldView
    private lateinit var spouseBSocialField: FormFieldView
    private lateinit var spouseBElderlyField: FormFieldView
    private lateinit var infantCountField: FormFieldView
    private lateinit var childCountField: FormFieldView
    private lateinit var housingField: FormFieldView

    /**
     * These result views are filled by recalculate and rebuilt from scratch on each run.
     */
    private lateinit var tvOptimalTotalTax: TextView
    private lateinit var tvTaxSaved: TextView
    private lateinit var tvSpouseASummary: TextView
    private lateinit var tvSpouseBSummary: TextView
    private lateinit var llAdviceList: LinearLayout
    private lateinit var tvSummaryAdvice: TextView
    private lateinit var llSavedReports: LinearLayout

    /**
     * This is a snapshot of the latest calculation, null until the first recalculate. Both are
     * assigned together so a saved report always pairs an input with the result computed from it.
     */
    private var lastInput: FamilyTaxInput? = null
    private var lastResult: FamilyOptimizationResult? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_family_split, container, false)

    /**
     * All fields are created before any listener is attached or recalculate runs, because
     * recalculate reads every lateinit field.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabShell.bindDecor(view, R.drawable.bg_tab_more)
        TabShell.bindPromoImmersive(
            view,
            R.drawable.img_tab_promo_more,
            R.string.tab_promo_more_title,
            R.string.tab_promo_more_subtitle,
        )

        val coupleForm = view.findViewById<LinearLayout>(R.id.ll_couple_form)
        val itemsForm = view.findViewById<LinearLayout>(R.id.ll_family_items_form)

        tvOptimalTotalTax = view.findViewById(R.id.tv_optimal_total_tax)
        tvTaxSaved = view.findViewById(R.id.tv_tax_saved)
        tvSpouseASummary = view.findViewById(R.id.tv_spouse_a_summary)
        tvSpouseBSummary = view.findViewById(R.id.tv_spouse_b_summary)
        llAdviceList = view.findViewById(R.id.ll_advice_list)
        tvSummaryAdvice = view.findViewById(R.id.tv_summary_advice)
        llSavedReports = view.findViewById(R.id.ll_saved_reports)

        // The selected option's value is passed unchanged to FamilyTaxInput as the spouse's monthly
        // elderly-support amount.
        val elderlyOptions = listOf(
            SelectOption(0.0, getString(R.string.fengnian_family_elderly_none)),
            SelectOption(1500.0, getString(R.string.fengnian_family_elderly_shared)),
            SelectOption(3000.0, getString(R.string.fengnian_family_elderly_sole)),
        )

        // 配偶 A
        coupleForm.addView(sectionLabel(R.string.fengnian_family_spouse_a))
        // recalculate reads these fields through value(), so whatever this call sets up is what
        // the first calculation at the end of onViewCreated uses.
        spouseASalaryField = coupleForm.addFormField(
            R.string.fengnian_family_annual_salary,
            FieldType.AMOUNT,
            240000.0,
        )
        spouseASocialField = coupleForm.addFormField(
            R.string.fengnian_family_annual_social,
            FieldType.AMOUNT,
            36000.0,
        )
        spouseAElderlyField = coupleForm.addFormField(
            R.string.fengnian_family_elderly,
            FieldType.SELECT,
            0.0,
            selectOptions = elderlyOptions,
        )

        // 配偶 B
        coupleForm.addView(sectionLabel(R.string.fengnian_family_spouse_b, topSpaceDp = 12))
        spouseBSalaryField = coupleForm.addFormField(
            R.string.fengnian_family_annual_salary,
            FieldType.AMOUNT,
            120000.0,
        )
        spouseBSocialField = coupleForm.addFormField(
            R.string.fengnian_family_annual_social,
            FieldType.AMOUNT,
            21600.0,
        )
        spouseBElderlyField = coupleForm.addFormField(
            R.string.fengnian_family_elderly_b,
            FieldType.SELECT,
            0.0,
            selectOptions = elderlyOptions,
        )

        // 依附与房产
        val countOptions = listOf(
            SelectOption(0.0, "0 人"),
            SelectOption(1.0, "1 人"),
            SelectOption(2.0, "2 人"),
            SelectOption(3.0, "3 人"),
        )
        // These option values are indexes, not money. The when in recalculate decodes them, so a
        // new option needs a matching branch there, or it falls through to HousingMode.NONE.
        val housingOptions = listOf(
            SelectOption(0.0, getString(R.string.fengnian_family_housing_none)),
            SelectOption(1.0, getString(R.string.fengnian_family_housing_mortgage)),
            SelectOption(2.0, getString(R.string.fengnian_family_housing_rent_1)),
            SelectOption(3.0, getString(R.string.fengnian_family_housing_rent_2)),
            SelectOption(4.0, getString(R.string.fengnian_family_housing_rent_3)),
        )

        // Count options carry doubles, and recalculate truncates them with toInt, so 2.0 becomes
        // an infant count of 2.
        infantCountField = itemsForm.addFormField(
            R.string.fengnian_family_infant,
            FieldType.SELECT,
            0.0,
            selectOptions = countOptions,
        )
        childCountField = itemsForm.addFormField(
            R.string.fengnian_family_child,
            FieldType.SELECT,
            1.0,
            selectOptions = countOptions,
        )
        housingField = itemsForm.addFormField(
            R.string.fengnian_family_housing,
            FieldType.SELECT,
            1.0,
            selectOptions = housingOptions,
        )

        // Every field's change triggers a full recalculation, so the displayed plan always tracks
        // the current form. Listeners are attached only after all nine fields exist.
        listOf(
            spouseASalaryField,
            spouseASocialField,
            spouseAElderlyField,
            spouseBSalaryField,
            spouseBSocialField,
            spouseBElderlyField,
            infantCountField,
            childCountField,
            housingField,
        ).forEach { field ->
            field.setOnValueChanged { recalculate() }
        }

        // The save button reuses the last computed result rather than recalculating.
        view.findViewById<TextView>(R.id.tv_save_report).setOnClickListener { saveReport() }

        // This initial run makes lastInput and lastResult non-null before the user can tap save.
        recalculate()
        refreshSavedReports()
    }

    /**
     * The store may change while this fragment is off screen, so the list is rebuilt on every
     * resume.
     */
    override fun onResume() {
        super.onResume()
        refreshSavedReports()
    }

    /**
     * A fragment shown or hidden by a transaction gets no onResume, so the list is also refreshed
     * when it becomes visible again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refreshSavedReports()
    }

    /**
     * Maps the form to a FamilyTaxInput, runs the optimizer, caches the pair for saveReport, and
     * redraws the summary and advice rows.
     */
    private fun recalculate() {
        val housingIndex = housingField.value().toInt()
        // The housing index picks a mode and a monthly rent. For example, index 3 gives RENT with
        // 1100.0, mortgage passes 0.0, and any other index becomes NONE with 0.0.
        val (housingMode, housingMonthly) = when (housingIndex) {
            1 -> HousingMode.MORTGAGE to 0.0
            2 -> HousingMode.RENT to 1500.0
            3 -> HousingMode.RENT to 1100.0
            4 -> HousingMode.RENT to 800.0
            else -> HousingMode.NONE to 0.0
        }

        val input = FamilyTaxInput(
            spouseAAnnualSalary = spouseASalaryField.value(),
            spouseAAnnualSocial = spouseASocialField.value(),
            spouseAElderlyMonthly = spouseAElderlyField.value(),
            spouseBAnnualSalary = spouseBSalaryField.value(),
            spouseBAnnualSocial = spouseBSocialField.value(),
            spouseBElderlyMonthly = spouseBElderlyField.value(),
            infantCount = infantCountField.value().toInt(),
            childEduCount = childCountField.value().toInt(),
            housingMode = housingMode,
            rentTierMonthly = housingMonthly,
        )
        val result = FamilyDeductionOptimizer.optimize(input)
        // Both caches are updated before any view work, so the cache stays current even if the
        // context check below returns early.
        lastInput = input
        lastResult = result

        val plan = result.optimalPlan
        // The currency sign is prepended here, outside Money.format.
        tvOptimalTotalTax.text = "¥" + Money.format(plan.totalTax)
        tvTaxSaved.text = "¥" + Money.format(result.taxSaved)
        tvSpouseASummary.text = getString(
            R.string.fengnian_family_spouse_a_summary,
            Money.format(plan.spouseASpecialMonthly, false),
            Money.format(plan.spouseATax),
        )
        tvSpouseBSummary.text = getString(
            R.string.fengnian_family_spouse_b_summary,
            Money.format(plan.spouseBSpecialMonthly, false),
            Money.format(plan.spouseBTax),
        )
        tvSummaryAdvice.text = result.summaryAdvice

        // Old rows are cleared first. Otherwise each recalculation would append duplicates.
        llAdviceList.removeAllViews()
        // If the fragment is detached, the text views above are already updated but the advice
        // list stays empty.
        val ctx = context ?: return
        plan.advices.forEach { advice ->
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                // Each row is full width with a 6dp gap below it.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(6) }
            }
            row.addView(
                TextView(ctx).apply {
                    text = advice.itemName
                    setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
                    // Zero width with weight 1 makes the item name take all leftover space, which
                    // pushes the split label to the right edge.
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                },
            )
            row.addView(
                TextView(ctx).apply {
                    text = advice.splitLabel
                    setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
                    setTextColor(ContextCompat.getColor(ctx, R.color.brand_600))
                },
            )
            llAdviceList.addView(row)
        }
    }

    /**
     * Persists the cached calculation as a report, then syncs it in the background.
     */
    private fun saveReport() {
        // With no cached calculation there is nothing to save, so the tap is ignored silently.
        val input = lastInput ?: return
        val result = lastResult ?: return
        val plan = result.optimalPlan
        val report = FamilySplitReport(
            spouseAAnnualSalary = input.spouseAAnnualSalary,
            spouseBAnnualSalary = input.spouseBAnnualSalary,
            optimalTotalTax = plan.totalTax,
            baselineTotalTax = result.baselineTotalTax,
            taxSaved = result.taxSaved,
            spouseASpecialMonthly = plan.spouseASpecialMonthly,
            spouseBSpecialMonthly = plan.spouseBSpecialMonthly,
            summaryAdvice = result.summaryAdvice,
            advices = plan.advices,
        )
        // The report is stored synchronously before the sync starts, so the refresh right after
        // shows it at once with the pending label.
        FamilyLedgerStore.saveReport(report)
        refreshSavedReports()
        Toast.makeText(requireContext(), R.string.fengnian_family_report_saved, Toast.LENGTH_SHORT).show()

        // The coroutine is tied to the view lifecycle and is cancelled when the view is destroyed.
        // The isAdded check stops requireContext from throwing if the fragment detached while the
        // sync was running.
        viewLifecycleOwner.lifecycleScope.launch {
            // The sync is keyed by the stored report's id. The receipt's order number is shown in
            // the toast, and the refreshed card picks up the sync state from the store.
            val receipt = MockFamilyLedgerSyncRepository.syncFamilyReport(report.id)
            if (isAdded) {
                refreshSavedReports()
                Toast.makeText(
                    requireContext(),
                    getString(R.string.fengnian_ledger_sync_done, receipt.orderNo),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    /**
     * Rebuilds the saved-report list entirely from FamilyLedgerStore on each call.
     */
    private fun refreshSavedReports() {
        // This check comes before removeAllViews, so without a context the previous list is left
        // in place rather than blanked.
        val ctx = context ?: return
        llSavedReports.removeAllViews()
        val reports = FamilyLedgerStore.loadReports()
        // With no reports, a single placeholder card is shown and the method returns before
        // creating the date formatter.
        if (reports.isEmpty()) {
            llSavedReports.addView(
                LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = android.view.Gravity.CENTER_HORIZONTAL
                    setBackgroundResource(R.drawable.bg_card)
                    setPadding(dp(16), dp(24), dp(16), dp(24))
                    addView(
                        TextView(ctx).apply {
                            text = getString(R.string.fengnian_family_reports_empty)
                            setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
                            gravity = android.view.Gravity.CENTER
                        },
                    )
                },
            )
            return
        }
        // One formatter is built per refresh and shared by all cards. It uses a fixed
        // year-month-day hour:minute pattern with the China locale.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        reports.forEach { report ->
            val card = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_card)
                setPadding(dp(14), dp(12), dp(14), dp(12))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(10) }
                enableCardRipple()
            }
            card.addView(
                LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    addView(
                        TextView(ctx).apply {
                            text = fmt.format(Date(report.createdAtMillis))
                            setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
                            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        },
                    )
                    // A report counts as synced only when its state is SYNCED and it has a
                    // non-empty order number. If either is missing, the pending text and colour
                    // are used.
                    val synced = report.syncState == SyncState.SYNCED && report.syncOrderNo.isNotEmpty()
                    addView(
                        TextView(ctx).apply {
                            text = if (synced) {
                                getString(R.string.fengnian_ledger_sync_synced, report.syncOrderNo)
                            } else {
                                getString(R.string.fengnian_ledger_sync_pending)
                            }
                            setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
                            setTextColor(
                                ContextCompat.getColor(
                                    ctx,
                                    if (synced) R.color.sync_synced_text else R.color.sync_pending_text,
                                ),
                            )
                        },
                    )
                },
            )
            card.addView(
                TextView(ctx).apply {
                    // These card lines use inline literal text rather than string resources.
                    text = "家庭年总税 ¥${Money.format(report.optimalTotalTax)} · 省税 ¥${Money.format(report.taxSaved)}"
                    setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
                    setTextColor(ContextCompat.getColor(ctx, R.color.brand_600))
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply { topMargin = dp(6) }
                },
            )
            card.addView(
                TextView(ctx).apply {
                    // Spouse A's monthly deduction is labelled as self and spouse B's as spouse.
                    text = "本人月扣 ¥${Money.format(report.spouseASpecialMonthly, false)} · 配偶月扣 ¥${Money.format(report.spouseBSpecialMonthly, false)}"
                    setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply { topMargin = dp(4) }
                },
            )
            llSavedReports.addView(card)
        }
    }

    /**
     * Because this uses requireContext, it can only be called while the fragment is attached.
     * topSpaceDp 12 adds a 12dp top margin, and 0 adds none; the bottom margin is always 4dp.
     */
    private fun sectionLabel(@StringRes textRes: Int, topSpaceDp: Int = 0): TextView =
        TextView(requireContext()).apply {
            text = getString(textRes)
            setTextAppearance(R.style.TextAppearance_TaxCalc_Title)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                if (topSpaceDp > 0) topMargin = dp(topSpaceDp)
                bottomMargin = dp(4)
            }
        }

    /**
     * Converts dp to pixels and truncates the result. At density 2.75, dp(6) gives 16.5, which
     * becomes 16 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
