/*
 * Shows one year's household income ledger. Each refresh reloads every entry from
 * FamilyLedgerStore. IncomeLedgerEngine then summarizes the current year for the totals, the
 * settlement line and the category ratio bar, and groups the entries by month for a timeline
 * limited by the selected filter pill. Tapping a card or the add button opens a bottom sheet whose
 * local state holds the chosen category and month. The sheet previews tax and net through
 * IncomeLedgerEngine.calculateEntry and, on save, writes to the store before starting a sync
 * coroutine. Every render clears its containers and rebuilds them, so refresh can run any number
 * of times; it runs on resume, on unhide and after each save, delete or sync.
 */
package com.mirotro.taxcalc.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.store.CalcPrefs
import com.mirotro.taxcalc.store.FamilyLedgerStore
import com.mirotro.taxcalc.store.MockFamilyLedgerSyncRepository
import com.mirotro.taxcalc.tax.IncomeCategory
import com.mirotro.taxcalc.tax.IncomeLedgerEngine
import com.mirotro.taxcalc.tax.LedgerEntry
import com.mirotro.taxcalc.tax.Money
import com.mirotro.taxcalc.tax.SyncState
import com.mirotro.taxcalc.ui.widget.TabShell
import com.mirotro.taxcalc.ui.widget.enableCardRipple
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * 用途：家庭年度收入台账主页。
 *
 * - 顶部：年度总览卡（年度实发 / 年度税前 / 已扣个税 / 预计补退）+ 类型占比条 + 待同步汇总
 * - 筛选 Pill：全部 / 工资 / 劳务 / 稿酬 / 年终奖
 * - 时间线：按月分组，每笔一张卡片：类型标签 + 备注 + 同步状态，税前 · 个税 · 实发
 * - 点卡片 → BottomSheet 编辑；新增按钮 → BottomSheet 新增
 */
class IncomeLedgerHomeFragment : Fragment() {

    /**
     * These lateinit views are assigned only in onViewCreated. refresh and the render helpers read
     * them without checks, so none of those may run before the views are bound.
     */
    private lateinit var tvYearTitle: TextView
    private lateinit var tvSyncAll: TextView
    private lateinit var tvAnnualNet: TextView
    private lateinit var tvAnnualGross: TextView
    private lateinit var tvAnnualTax: TextView
    private lateinit var tvSettlementLabel: TextView
    private lateinit var tvSettlementAmount: TextView
    private lateinit var llRatioBar: LinearLayout
    private lateinit var llRatioLegend: LinearLayout
    private lateinit var llFilterPills: LinearLayout
    private lateinit var llTimelineContainer: LinearLayout

    /** 筛选类型（null = 全部） */
    private var selectedFilter: IncomeCategory? = null

    /** 当前年份 */
    private val currentYear: Int by lazy {
        // Because of lazy, the year is read once on first access and then fixed for this fragment
        // instance. The title, the yearly summary and the year of new entries all use this same
        // value.
        java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_income_ledger_home, container, false)

    /**
     * The order matters here. Decor is applied first, then the views are bound, then listeners are
     * set. The filter pills and the first refresh come last, because both touch the bound views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabShell.bindDecor(view, R.drawable.bg_tab_quick)
        TabShell.bindPromoImmersive(
            view,
            R.drawable.img_tab_promo_quick,
            R.string.tab_promo_quick_title,
            R.string.tab_promo_quick_subtitle
        )

        tvYearTitle = view.findViewById(R.id.tv_year_title)
        tvSyncAll = view.findViewById(R.id.tv_sync_all)
        tvAnnualNet = view.findViewById(R.id.tv_annual_net)
        tvAnnualGross = view.findViewById(R.id.tv_annual_gross)
        tvAnnualTax = view.findViewById(R.id.tv_annual_tax)
        tvSettlementLabel = view.findViewById(R.id.tv_settlement_label)
        tvSettlementAmount = view.findViewById(R.id.tv_settlement_amount)
        llRatioBar = view.findViewById(R.id.ll_ratio_bar)
        llRatioLegend = view.findViewById(R.id.ll_ratio_legend)
        llFilterPills = view.findViewById(R.id.ll_filter_pills)
        llTimelineContainer = view.findViewById(R.id.ll_timeline_container)

        tvYearTitle.text = getString(R.string.fengnian_ledger_title, currentYear)

        // Passing null opens the sheet in add mode. A card tap passes its entry instead, which
        // gives edit mode.
        view.findViewById<TextView>(R.id.tv_add_entry).setOnClickListener {
            showEntrySheet(null)
        }
        tvSyncAll.setOnClickListener { syncAllPending() }

        // Filter pills are built once here and rebuilt only when a pill is tapped. refresh does
        // not rebuild them, so their selected style depends on that tap handler.
        buildFilterPills()
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // This reloads from the store, so changes made while the fragment was in the background
        // show up when it returns.
        refresh()
    }

    /**
     * When the fragment is shown or hidden by a transaction, onResume does not fire. Refreshing on
     * unhide keeps the screen current when switching tabs.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refresh()
    }

    // ══════════════════════════════════════════════════════
    //  Refresh / Render
    // ══════════════════════════════════════════════════════

    private fun refresh() {
        // If the fragment is detached there is no context for colors and strings, so it returns
        // without touching any view.
        val ctx = context ?: return
        // The whole entry list is loaded on every call. The same list feeds the yearly summary,
        // the pending count and the timeline, so these three always agree within one refresh.
        val entries = FamilyLedgerStore.loadEntries()
        val summary = IncomeLedgerEngine.summarizeYear(currentYear, entries)

        tvAnnualNet.text = "¥${Money.format(summary.totalNet)}"
        tvAnnualGross.text = "¥${Money.format(summary.totalGross)}"
        tvAnnualTax.text = "¥${Money.format(summary.totalTaxWithheld)}"

        // A refund is checked first, so if both values are positive the refund branch wins. When
        // neither is positive, the grey "even" label with ¥0.00 is shown.
        when {
            summary.estimatedRefund > 0.0 -> {
                tvSettlementLabel.setText(R.string.fengnian_ledger_settlement_refund)
                tvSettlementAmount.text = "+¥${Money.format(summary.estimatedRefund)}"
                tvSettlementAmount.setTextColor(ContextCompat.getColor(ctx, R.color.success))
            }
            summary.estimatedAdditionalTax > 0.0 -> {
                tvSettlementLabel.setText(R.string.fengnian_ledger_settlement_pay)
                tvSettlementAmount.text = "-¥${Money.format(summary.estimatedAdditionalTax)}"
                tvSettlementAmount.setTextColor(ContextCompat.getColor(ctx, R.color.error))
            }
            else -> {
                tvSettlementLabel.setText(R.string.fengnian_ledger_settlement_even)
                tvSettlementAmount.text = "¥0.00"
                tvSettlementAmount.setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
            }
        }

        // 同步 all 按钮：有 PENDING 时高亮
        val pending = entries.count { it.syncState == SyncState.PENDING }
        // The pending count comes from the list loaded above. The tap handler syncAllPending asks
        // the store again through countPendingEntries before it syncs anything.
        if (pending > 0) {
            tvSyncAll.text = getString(R.string.fengnian_ledger_sync_all, pending)
            tvSyncAll.setTextColor(ContextCompat.getColor(ctx, R.color.sync_pending_text))
        } else {
            tvSyncAll.text = getString(R.string.fengnian_ledger_sync_all_ok)
            tvSyncAll.setTextColor(ContextCompat.getColor(ctx, R.color.sync_synced_text))
        }

        // The ratios come from the yearly summary of all entries. The filter pill affects only the
        // timeline, not the ratio bar or its legend.
        val ratios = summary.breakdowns.map { bd -> bd.category to bd.ratio }
        renderRatioBar(ratios)
        renderTimeline(entries)
    }

    /**
     * Clears both the bar and the legend, then adds one weighted segment and one legend label per
     * category whose ratio is above zero.
     */
    private fun renderRatioBar(ratios: List<Pair<IncomeCategory, Double>>) {
        val ctx = context ?: return
        llRatioBar.removeAllViews()
        llRatioLegend.removeAllViews()
        val shown = ratios.filter { it.second > 0 }
        // If no category has a share, a single divider-colored placeholder fills the whole bar,
        // and the legend shows the "all" label with 0%.
        if (shown.isEmpty()) {
            val placeholder = View(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(ContextCompat.getColor(ctx, R.color.divider))
            }
            llRatioBar.addView(placeholder)
            val label = TextView(ctx).apply {
                text = getString(R.string.fengnian_ledger_filter_all) + " 0%"
                setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
            }
            llRatioLegend.addView(label)
            return
        }
        shown.forEach { (cat, r) ->
            val color = ContextCompat.getColor(ctx, categoryColorRes(cat))
            val seg = View(ctx).apply {
                // The weight is floored at 0.02 so that a tiny share stays visible. For example, r
                // = 0.005 gets weight 0.02, but its legend still rounds to 0%. Segment widths are
                // in proportion to the total of all weights.
                layoutParams = LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, r.toFloat().coerceAtLeast(0.02f)
                )
                setBackgroundColor(color)
            }
            llRatioBar.addView(seg)
            // Math.rint rounds exact halves to the even neighbour. For example, r = 0.125 gives
            // 12.5, which becomes 12, so the legend percentages may not add up to exactly 100.
            val pct = Math.rint(r * 100).toInt()
            val tv = TextView(ctx).apply {
                text = "${shortCategoryLabel(cat)} ${pct}%"
                setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
                setTextColor(color)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = dp(10) }
            }
            llRatioLegend.addView(tv)
        }
    }

    /**
     * Removes all pills and adds them again in a fixed order. Rebuilding is how only the current
     * selectedFilter (null means "all") gets the primary background and text color.
     */
    private fun buildFilterPills() {
        val ctx = context ?: return
        llFilterPills.removeAllViews()
        val filters = listOf<Pair<IncomeCategory?, Int>>(
            null to R.string.fengnian_ledger_filter_all,
            IncomeCategory.SALARY to R.string.fengnian_ledger_filter_salary,
            IncomeCategory.LABOR to R.string.fengnian_ledger_filter_labor,
            IncomeCategory.MANUSCRIPT to R.string.fengnian_ledger_filter_manuscript,
            IncomeCategory.ANNUAL_BONUS to R.string.fengnian_ledger_filter_bonus
        )
        filters.forEach { (cat, labelRes) ->
            val selected = selectedFilter == cat
            val pill = TextView(ctx).apply {
                text = getString(labelRes)
                setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
                setTextColor(
                    ContextCompat.getColor(
                        ctx,
                        if (selected) R.color.text_on_primary else R.color.text_secondary
                    )
                )
                setBackgroundResource(
                    if (selected) R.drawable.bg_btn_primary_content else R.drawable.bg_card
                )
                setPadding(dp(14), dp(7), dp(14), dp(7))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = dp(8) }
                // The tap records the new filter, then rebuilds the pills to move the selected
                // style. refresh then reloads the store and re-renders the timeline with the new
                // filter.
                setOnClickListener {
                    selectedFilter = cat
                    buildFilterPills()
                    refresh()
                }
            }
            llFilterPills.addView(pill)
        }
    }

    /**
     * Clears the timeline and fills it with month groups from IncomeLedgerEngine.groupByMonth,
     * filtered by selectedFilter. When that returns no groups, it shows a single empty-state card
     * instead.
     */
    private fun renderTimeline(entries: List<LedgerEntry>) {
        val ctx = context ?: return
        llTimelineContainer.removeAllViews()
        val groups = IncomeLedgerEngine.groupByMonth(entries, selectedFilter)
        if (groups.isEmpty()) {
            val empty = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = android.view.Gravity.CENTER_HORIZONTAL
                setBackgroundResource(R.drawable.bg_card)
                setPadding(dp(16), dp(28), dp(16), dp(28))
            }
            val tv = TextView(ctx).apply {
                text = getString(R.string.fengnian_ledger_empty)
                setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
                gravity = android.view.Gravity.CENTER
            }
            empty.addView(tv)
            llTimelineContainer.addView(empty)
            return
        }
        // Month headers and entry cards go straight into the same container, one after another, so
        // the timeline is a flat list with no nested group view.
        groups.forEach { group ->
            // 月份标题行
            val monthHeader = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(6); bottomMargin = dp(6) }
            }
            // The weight of 1 lets the title take the spare width, which pushes the month's gross
            // and net summary to the right edge.
            val titleTv = TextView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                )
                text = getString(
                    R.string.fengnian_ledger_month_header,
                    group.year,
                    group.month
                )
                setTextAppearance(R.style.TextAppearance_TaxCalc_Title)
            }
            monthHeader.addView(titleTv)
            val summaryTv = TextView(ctx).apply {
                text = getString(
                    R.string.fengnian_ledger_month_summary,
                    Money.format(group.grossTotal, false),
                    Money.format(group.netTotal, false)
                )
                setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
            }
            monthHeader.addView(summaryTv)
            llTimelineContainer.addView(monthHeader)

            // 月内每笔
            group.entries.forEach { entry ->
                llTimelineContainer.addView(buildEntryCard(entry))
            }
        }
    }

    /**
     * requireContext throws if the fragment is detached. The only caller is renderTimeline, which
     * has already returned early when context is null.
     */
    private fun buildEntryCard(entry: LedgerEntry): View {
        val ctx = requireContext()
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(10) }
            enableCardRipple(this)
            // The click captures this entry object, so the edit sheet opens with the values from
            // the last render, not a fresh read from the store.
            setOnClickListener { showEntrySheet(entry) }
        }

        // 行 1：类型标签 + 备注 + 同步状态
        val row1 = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        val catTv = TextView(ctx).apply {
            text = entry.category.label
            setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
            setTextColor(ContextCompat.getColor(ctx, categoryColorRes(entry.category)))
            setBackgroundResource(R.drawable.bg_input_field)
            setPadding(dp(8), dp(3), dp(8), dp(3))
        }
        row1.addView(catTv)
        // When there is no note, a zero-width spacer with weight 1 takes the note's place. This
        // keeps the sync label at the right end of the row either way.
        if (entry.note.isNotEmpty()) {
            val noteTv = TextView(ctx).apply {
                text = entry.note
                setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
                layoutParams = LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                ).apply { marginStart = dp(8) }
                maxLines = 1
            }
            row1.addView(noteTv)
        } else {
            val pad = View(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0, 1, 1f
                )
            }
            row1.addView(pad)
        }
        val syncState = TextView(ctx).apply {
            // An entry counts as synced only when its state is SYNCED and its order number is not
            // empty. Any other state, or SYNCED with an empty order number, shows the pending text
            // and color.
            val synced = entry.syncState == SyncState.SYNCED && entry.syncOrderNo.isNotEmpty()
            text = if (synced) {
                getString(R.string.fengnian_ledger_sync_synced, entry.syncOrderNo)
            } else {
                getString(R.string.fengnian_ledger_sync_pending)
            }
            setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
            setTextColor(
                ContextCompat.getColor(
                    ctx,
                    if (synced) R.color.sync_synced_text else R.color.sync_pending_text
                )
            )
        }
        row1.addView(syncState)
        card.addView(row1)

        // 行 2：税前 · 个税 · 实发
        val row2 = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) }
        }
        val grossTv = TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            )
            text = "税前 ¥${Money.format(entry.grossAmount)} · " +
                getString(R.string.fengnian_ledger_entry_tax, Money.format(entry.taxWithheld))
            setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
        }
        row2.addView(grossTv)
        val netTv = TextView(ctx).apply {
            text = getString(R.string.fengnian_ledger_entry_net, Money.format(entry.netAmount))
            setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
            setTextColor(ContextCompat.getColor(ctx, R.color.result_positive))
            textStyleBold(this)
        }
        row2.addView(netTv)
        card.addView(row2)
        return card
    }

    // ══════════════════════════════════════════════════════
    //  BottomSheet
    // ══════════════════════════════════════════════════════

    private fun showEntrySheet(existing: LedgerEntry?) {
        // The sheet is in add mode when existing is null and in edit mode otherwise. Its views
        // come from a newly inflated layout on every call, so nothing carries over between
        // openings.
        val ctx = requireContext()
        val dialog = BottomSheetDialog(ctx)
        val sheetView = layoutInflater.inflate(R.layout.dialog_ledger_entry, null)
        dialog.setContentView(sheetView)

        val tvTitle = sheetView.findViewById<TextView>(R.id.tv_sheet_title)
        val llCategories = sheetView.findViewById<LinearLayout>(R.id.ll_sheet_categories)
        val tvMonthPicker = sheetView.findViewById<TextView>(R.id.tv_sheet_month_picker)
        val etGross = sheetView.findViewById<EditText>(R.id.et_sheet_gross)
        val llSalaryExtra = sheetView.findViewById<LinearLayout>(R.id.ll_sheet_salary_extra)
        val etSocial = sheetView.findViewById<EditText>(R.id.et_sheet_social)
        val etSpecial = sheetView.findViewById<EditText>(R.id.et_sheet_special)
        val etNote = sheetView.findViewById<EditText>(R.id.et_sheet_note)
        val tvPreviewTax = sheetView.findViewById<TextView>(R.id.tv_sheet_preview_tax)
        val tvPreviewNet = sheetView.findViewById<TextView>(R.id.tv_sheet_preview_net)
        val tvSave = sheetView.findViewById<TextView>(R.id.tv_sheet_save)
        val tvDelete = sheetView.findViewById<TextView>(R.id.tv_sheet_delete)

        // These vars are captured by the local functions and listeners below. Taps on the category
        // pills and the month picker change them, and save reads whatever values they hold at that
        // moment.
        var selectedCategory = existing?.category ?: IncomeCategory.SALARY
        // Calendar.MONTH is zero-based, so 1 is added: in January it returns 0 and the default
        // month becomes 1.
        var selectedMonth = existing?.month
            ?: (java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1)
        // The sheet cannot change the year. An edited entry keeps its own year, and a new entry
        // takes currentYear.
        val year = existing?.year ?: currentYear

        if (existing != null) {
            tvTitle.setText(R.string.fengnian_ledger_sheet_edit_title)
            // The stored Double is put into the fields through toString, so a value such as 8000.0
            // appears as "8000.0" and parses back to the same number.
            etGross.setText(existing.grossAmount.toString())
            etSocial.setText(existing.socialInsurance.toString())
            etSpecial.setText(existing.specialDeduction.toString())
            etNote.setText(existing.note)
            tvDelete.visibility = View.VISIBLE
        } else {
            tvTitle.setText(R.string.fengnian_ledger_sheet_add_title)
            // 带入计算器偏好里的社保与专项附加扣除
            etSocial.setText(CalcPrefs.socialInsuranceMonthly.toString())
            // Only new entries are prefilled from CalcPrefs. Edit mode always shows the entry's
            // own social insurance and special deduction values.
            etSpecial.setText(CalcPrefs.loadDeductionMonthlyTotal().toString())
        }

        // Any field that is blank or cannot be parsed counts as 0.0. For example, an empty gross
        // field previews the calculation with a gross of 0. Only category, month, gross, social
        // insurance and special deduction feed the preview.
        fun updatePreview() {
            val gross = etGross.text.toString().toDoubleOrNull() ?: 0.0
            val social = etSocial.text.toString().toDoubleOrNull() ?: 0.0
            val special = etSpecial.text.toString().toDoubleOrNull() ?: 0.0
            val calc = IncomeLedgerEngine.calculateEntry(
                category = selectedCategory,
                grossAmount = gross,
                socialInsurance = social,
                specialDeduction = special,
                monthsPaid = selectedMonth
            )
            tvPreviewTax.text = getString(
                R.string.fengnian_ledger_entry_tax,
                Money.format(calc.taxWithheld)
            )
            tvPreviewNet.text = getString(
                R.string.fengnian_ledger_entry_net,
                Money.format(calc.netAmount)
            )
        }

        // 类型 Pills
        fun buildCategoryPills() {
            // Rebuilds every category pill from IncomeCategory.values(), so the pill order follows
            // the enum order and the selected style follows selectedCategory.
            llCategories.removeAllViews()
            IncomeCategory.values().forEach { cat ->
                val selected = cat == selectedCategory
                val pill = TextView(ctx).apply {
                    text = shortCategoryLabel(cat)
                    setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
                    setTextColor(
                        ContextCompat.getColor(
                            ctx,
                            if (selected) R.color.text_on_primary else R.color.text_secondary
                        )
                    )
                    setBackgroundResource(
                        if (selected) R.drawable.bg_btn_primary_content else R.drawable.bg_input_field
                    )
                    setPadding(dp(12), dp(6), dp(12), dp(6))
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { marginEnd = dp(8) }
                    setOnClickListener {
                        selectedCategory = cat
                        // The social insurance and special deduction fields are shown only for
                        // SALARY. Hiding them does not clear them, and both updatePreview and save
                        // still read their values.
                        llSalaryExtra.visibility =
                            if (cat == IncomeCategory.SALARY) View.VISIBLE else View.GONE
                        buildCategoryPills()
                        updatePreview()
                    }
                }
                llCategories.addView(pill)
            }
        }

        // 月份选择
        tvMonthPicker.setOnClickListener {
            // The list shows months 1 to 12 for the sheet's fixed year. The dialog's which index
            // is zero-based, so 1 is added to get the month: the first item gives month 1.
            val months = (1..12).map { "${year}年${it}月" }
            AlertDialog.Builder(ctx)
                .setTitle(R.string.fengnian_ledger_sheet_year_month)
                .setItems(months.toTypedArray()) { _, which ->
                    selectedMonth = which + 1
                    // The preview is recomputed, because a salary's withholding depends on the
                    // month.
                    updateMonthLabel(tvMonthPicker, year, selectedMonth)
                    updatePreview()
                }
                .show()
        }

        // 初始化预览
        llSalaryExtra.visibility =
            if (selectedCategory == IncomeCategory.SALARY) View.VISIBLE else View.GONE
        // Sets the initial state in order: pill styles, month label, then the first preview. After
        // this, text changes and pill taps keep the preview up to date.
        buildCategoryPills()
        updateMonthLabel(tvMonthPicker, year, selectedMonth)
        updatePreview()

        // A single watcher serves all three amount fields, and every edit in any of them
        // recomputes the whole preview.
        val watcher = com.mirotro.taxcalc.ui.widget.SimpleTextWatcher {
            updatePreview()
        }
        etGross.addTextChangedListener(watcher)
        etSocial.addTextChangedListener(watcher)
        etSpecial.addTextChangedListener(watcher)

        tvSave.setOnClickListener {
            val gross = etGross.text.toString().toDoubleOrNull() ?: 0.0
            // A gross field that is blank or cannot be parsed becomes 0.0 and is rejected here
            // along with negative values. The sheet stays open so the user can correct it.
            if (gross <= 0) {
                Toast.makeText(ctx, R.string.fengnian_ledger_invalid_amount, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val social = etSocial.text.toString().toDoubleOrNull() ?: 0.0
            val special = etSpecial.text.toString().toDoubleOrNull() ?: 0.0
            val note = etNote.text?.toString() ?: ""
            // In edit mode the entry's id and creation time are reused, so updateEntry replaces
            // the same record. A new entry gets a random UUID and the current time.
            val entryId = existing?.id ?: UUID.randomUUID().toString()
            val newEntry = IncomeLedgerEngine.createEntry(
                year = year,
                month = selectedMonth,
                category = selectedCategory,
                grossAmount = gross,
                socialInsurance = social,
                specialDeduction = special,
                note = note,
                id = entryId,
                createdAtMillis = existing?.createdAtMillis ?: System.currentTimeMillis()
            )
            // The store call is chosen from the sheet's mode, not by looking up the id in the
            // store.
            if (existing == null) {
                FamilyLedgerStore.addEntry(newEntry)
            } else {
                FamilyLedgerStore.updateEntry(newEntry)
            }
            // The sheet is dismissed and the screen refreshed before the sync starts. The saved
            // card therefore appears at once, showing whatever sync state the created entry
            // carries.
            dialog.dismiss()
            refresh()
            Toast.makeText(ctx, R.string.fengnian_ledger_saved_toast, Toast.LENGTH_SHORT).show()
            // 模拟同步
            viewLifecycleOwner.lifecycleScope.launch {
                // This runs in the view's lifecycleScope, so the coroutine is cancelled if the
                // view is destroyed. When it does resume, the isAdded check below guards
                // requireContext and the view updates.
                val receipt = MockFamilyLedgerSyncRepository.syncLedgerEntry(newEntry.id)
                if (isAdded) {
                    refresh()
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.fengnian_ledger_sync_done, receipt.orderNo),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        // The delete button is made visible only in edit mode. In add mode existing is null and
        // this handler does nothing.
        tvDelete.setOnClickListener {
            existing?.let {
                FamilyLedgerStore.deleteEntry(it.id)
                dialog.dismiss()
                refresh()
                Toast.makeText(ctx, R.string.fengnian_ledger_deleted_toast, Toast.LENGTH_SHORT).show()
            }
        }

        dialog.show()
    }

    /**
     * Produces the same year-month text as the picker items, so the label matches the item that
     * was chosen.
     */
    private fun updateMonthLabel(tv: TextView, year: Int, month: Int) {
        tv.text = "${year}年${month}月"
    }

    private fun syncAllPending() {
        // The store is asked for the pending count directly instead of using the count shown on
        // the button. With zero pending entries only a toast appears and no coroutine is started.
        val pending = FamilyLedgerStore.countPendingEntries()
        if (pending == 0) {
            Toast.makeText(requireContext(), R.string.fengnian_ledger_sync_all_ok, Toast.LENGTH_SHORT).show()
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // One call syncs all pending entries, and a single toast reports the order number from
            // its receipt once the screen has been refreshed.
            val receipt = MockFamilyLedgerSyncRepository.syncAllPendingEntries()
            if (isAdded) {
                refresh()
                Toast.makeText(
                    requireContext(),
                    getString(R.string.fengnian_ledger_sync_done, receipt.orderNo),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    // ══════════════════════════════════════════════════════
    //  Helpers
    // ══════════════════════════════════════════════════════

    private fun shortCategoryLabel(cat: IncomeCategory): String = when (cat) {
        // The short labels reuse the filter pill strings, so the ratio legend, the filter pills
        // and the sheet's category pills all use the same wording. The when has no else branch, so
        // a new IncomeCategory value must be added here and in categoryColorRes before the code
        // compiles.
        IncomeCategory.SALARY -> getString(R.string.fengnian_ledger_filter_salary)
        IncomeCategory.LABOR -> getString(R.string.fengnian_ledger_filter_labor)
        IncomeCategory.MANUSCRIPT -> getString(R.string.fengnian_ledger_filter_manuscript)
        IncomeCategory.ANNUAL_BONUS -> getString(R.string.fengnian_ledger_filter_bonus)
    }

    /**
     * The same color is used for the ratio bar segment, its legend text and the card's category
     * tag, so each category looks the same everywhere on screen.
     */
    private fun categoryColorRes(cat: IncomeCategory): Int = when (cat) {
        IncomeCategory.SALARY -> R.color.ratio_salary
        IncomeCategory.LABOR -> R.color.ratio_labor
        IncomeCategory.MANUSCRIPT -> R.color.ratio_manuscript
        IncomeCategory.ANNUAL_BONUS -> R.color.ratio_bonus
    }

    private fun textStyleBold(tv: TextView) {
        // The current typeface is passed in so the font family stays the same and only bold is
        // added.
        tv.setTypeface(tv.typeface, android.graphics.Typeface.BOLD)
    }

    /**
     * The result is truncated, not rounded. At a density of 2.75, dp(14) gives 38.5, which becomes
     * 38 pixels.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
