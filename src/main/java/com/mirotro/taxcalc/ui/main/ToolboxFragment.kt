/*
 * Builds the toolbox tab: a fixed two-by-two grid of featured shortcut tiles, a row of category
 * filter pills, and a two-column list of tools taken from ToolRegistry and narrowed by a search
 * keyword. onViewCreated binds the views, builds the featured grid and the pills once, and then
 * renders the list. Each keystroke, clear tap and pill tap goes back into render, which rebuilds
 * the list from scratch. The selected category and the current search text are the shared state
 * that render reads. Only the keyword is written to the saved state, so the category starts as
 * null again after recreation.
 */
package com.mirotro.taxcalc.ui.main

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.tool.ToolCategory
import com.mirotro.taxcalc.tool.ToolRegistry
import com.mirotro.taxcalc.tool.ToolSpec
import com.mirotro.taxcalc.ui.bonus.AnnualBonusActivity
import com.mirotro.taxcalc.ui.calc.CalculatorActivity
import com.mirotro.taxcalc.ui.settlement.SettlementActivity
import com.mirotro.taxcalc.ui.widget.SimpleTextWatcher
import com.mirotro.taxcalc.ui.widget.TabShell
import com.mirotro.taxcalc.ui.widget.enableCardRipple

/**
 * 工具箱 Tab：搜索 + 功能入口网格。
 *
 * 工具列表通过 [ToolRegistry] 构建，可按分类筛选；
 * 顶部搜索框支持按工具名称、简介和 id 过滤，自动隐藏/显示空状态。
 */
class ToolboxFragment : Fragment() {

    private lateinit var searchInput: EditText
    private lateinit var clearButton: TextView
    private lateinit var countView: TextView
    private lateinit var emptyView: TextView
    private lateinit var featuredTitle: TextView
    private lateinit var featuredGrid: LinearLayout
    private lateinit var filterContainer: LinearLayout
    private lateinit var listContainer: LinearLayout
    /**
     * Null means all categories. The value decides which pill is highlighted and which pool filter
     * searches.
     */
    private var selectedCategory: ToolCategory? = null
    /**
     * This is resolved from requireContext on first use, so it must first be touched while the
     * fragment is attached. Its only user is createGridCell, which is reached from render after
     * render's context check. Inside onCreateView the parameter of the same name shadows this
     * property.
     */
    private val inflater: LayoutInflater by lazy { LayoutInflater.from(requireContext()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_toolbox, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabShell.bindDecor(view, R.drawable.bg_tab_toolbox)
        TabShell.bindPromoImmersive(
            view,
            R.drawable.img_tab_promo_toolbox,
            R.string.tab_promo_toolbox_title,
            R.string.tab_promo_toolbox_subtitle
        )
        // The views must be bound before buildFeaturedGrid, buildFilterPills and render run. Each
        // of these reads the lateinit fields and would throw if they were still uninitialized.
        searchInput = view.findViewById(R.id.et_search)
        clearButton = view.findViewById(R.id.tv_clear)
        countView = view.findViewById(R.id.tv_count)
        emptyView = view.findViewById(R.id.tv_empty)
        featuredTitle = view.findViewById(R.id.tv_featured_title)
        featuredGrid = view.findViewById(R.id.ll_featured_grid)
        filterContainer = view.findViewById(R.id.ll_toolbox_filters)
        listContainer = view.findViewById(R.id.list_container)
        buildFeaturedGrid()
        buildFilterPills()
        // The clear button shows only while there is text. The raw keyword is passed through
        // untrimmed, because render does its own trimming.
        searchInput.addTextChangedListener(SimpleTextWatcher { keyword ->
            clearButton.isVisible = keyword.isNotEmpty()
            render(keyword)
        })
        // Emptying the field fires the watcher above, which hides this button and re-renders, so
        // no direct render call is needed here.
        clearButton.setOnClickListener { searchInput.setText("") }
        // The first render uses the saved keyword, or an empty string when there is no saved
        // state. With no category selected, the empty string makes the featured section visible.
        render(savedInstanceState?.getString(KEY_KEYWORD).orEmpty())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null text is stored as an empty string, so the restore path always reads a non-null
        // value.
        outState.putString(KEY_KEYWORD, searchInput.text?.toString().orEmpty())
    }

    private fun buildFeaturedGrid() {
        // When the fragment is detached, this returns without building anything.
        val ctx = context ?: return
        // Clearing first keeps repeated calls from stacking duplicate rows.
        featuredGrid.removeAllViews()
        // The order matters, because index = row * 2 + col maps positions 0 to 3 onto top-left,
        // top-right, bottom-left and bottom-right. The list must hold at least four entries, or
        // featuredTiles[index] throws.
        val featuredTiles = listOf(
            FeaturedTile(
                R.string.fengnian_toolbox_bonus,
                R.string.fengnian_toolbox_bonus_desc,
                R.color.tile_crimson_bg,
                R.color.tile_crimson_accent
            ) {
                startActivity(Intent(ctx, AnnualBonusActivity::class.java))
            },
            FeaturedTile(
                R.string.fengnian_toolbox_settlement,
                R.string.fengnian_toolbox_settlement_desc,
                R.color.tile_amber_bg,
                R.color.tile_amber_accent
            ) {
                startActivity(Intent(ctx, SettlementActivity::class.java))
            },
            FeaturedTile(
                R.string.fengnian_toolbox_labor,
                R.string.fengnian_toolbox_labor_desc,
                R.color.tile_teal_bg,
                R.color.tile_teal_accent
            ) {
                // The string passed here goes to CalculatorActivity.intent as a tool id, which is
                // the same route grid cells take with tool.id.
                startActivity(CalculatorActivity.intent(ctx, "labor"))
            },
            FeaturedTile(
                R.string.fengnian_toolbox_reverse,
                R.string.fengnian_toolbox_reverse_desc,
                R.color.tile_indigo_bg,
                R.color.tile_indigo_accent
            ) {
                startActivity(CalculatorActivity.intent(ctx, "reverse_salary"))
            }
        )
        // dp truncates the scaled value, so at a density of 2.75 this gap is 27 px.
        val gap = dp(10)
        for (row in 0 until 2) {
            val rowLayout = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Only the top row gets a bottom margin. The gap therefore appears between the
                    // two rows and not below the grid.
                    if (row == 0) bottomMargin = gap
                }
            }
            for (col in 0 until 2) {
                val index = row * 2 + col
                val cell = createFeaturedTileView(featuredTiles[index]).apply {
                    // A width of 0 with weight 1 splits the row evenly between the two tiles. Only
                    // the first column gets marginEnd, so the gap sits between the tiles.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                        if (col == 0) marginEnd = gap
                    }
                }
                rowLayout.addView(cell)
            }
            featuredGrid.addView(rowLayout)
        }
    }

    /**
     * Holds resource ids rather than resolved values. The card's click listener invokes onClick.
     */
    private data class FeaturedTile(
        val titleRes: Int,
        val descRes: Int,
        val bgColorRes: Int,
        val accentColorRes: Int,
        val onClick: () -> Unit
    )

    private fun createFeaturedTileView(tile: FeaturedTile): View {
        val ctx = requireContext()
        /**
         * getDimension returns a float in pixels, which GradientDrawable.cornerRadius takes
         * directly.
         */
        val cardRadius = resources.getDimension(R.dimen.card_radius)
        val tileCardBg = GradientDrawable().apply {
            cornerRadius = cardRadius
            setColor(ContextCompat.getColor(ctx, tile.bgColorRes))
        }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = tileCardBg
            setPadding(dp(14), dp(14), dp(14), dp(14))
            enableCardRipple(this)
            setOnClickListener { tile.onClick() }
            addView(TextView(ctx).apply {
                setText(tile.titleRes)
                // setTextColor must come after setTextAppearance, because the appearance can set
                // its own text color and would otherwise override the accent.
                setTextAppearance(R.style.TextAppearance_TaxCalc_Title)
                setTextColor(ContextCompat.getColor(ctx, tile.accentColorRes))
            })
            addView(TextView(ctx).apply {
                setText(tile.descRes)
                setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(4) }
                maxLines = 2
            })
        }
    }

    private fun buildFilterPills() {
        val ctx = context ?: return
        filterContainer.removeAllViews()
        // The null entry stands for all. selectedCategory starts as null, so this pill is
        // highlighted at first.
        val pills = listOf(
            null to R.string.fengnian_toolbox_filter_all,
            ToolCategory.TAX to R.string.category_tax,
            ToolCategory.FINANCE to R.string.category_finance,
            ToolCategory.DAILY to R.string.category_daily
        )
        pills.forEach { (category, labelRes) ->
            val selected = selectedCategory == category
            filterContainer.addView(TextView(ctx).apply {
                setText(labelRes)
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
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = dp(8) }
                // The listener rebuilds every pill so the highlight moves, then re-renders with
                // the current search text. Because the pills are rebuilt, this clicked view is
                // itself removed from the container.
                setOnClickListener {
                    selectedCategory = category
                    buildFilterPills()
                    render(searchInput.text?.toString().orEmpty())
                }
            })
        }
    }

    /** 按关键词和所选分类过滤并渲染工具网格。 */
    private fun render(keyword: String) {
        val ctx = context ?: return
        listContainer.removeAllViews()
        // Trimming makes a keyword of only spaces behave as empty, so it shows the featured
        // section and the whole pool.
        val trimmed = keyword.trim()
        // The featured tiles appear only with no keyword and no category, so any search or filter
        // hides them.
        val showFeatured = trimmed.isEmpty() && selectedCategory == null
        featuredTitle.isVisible = showFeatured
        featuredGrid.isVisible = showFeatured
        val items = filter(trimmed, selectedCategory)
        countView.text = getString(R.string.toolbox_count, items.size)
        // When nothing matches, the empty message shows and the loop below adds no rows.
        emptyView.isVisible = items.isEmpty()

        val cellGap = dp(10)
        // Items are laid out in pairs. For example, five items give rows at i = 0, 2 and 4, and
        // the last row holds item 4 plus a spacer.
        for (i in items.indices step 2) {
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = cellGap }
            }
            val left = createGridCell(items[i]).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    // The left cell always gets marginEnd, even when its partner is the spacer, so
                    // the lone cell lines up with the cells above it.
                    marginEnd = cellGap
                }
            }
            row.addView(left)
            if (i + 1 < items.size) {
                val right = createGridCell(items[i + 1]).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }
                row.addView(right)
            } else {
                // The weighted spacer keeps a lone last cell at half width instead of letting it
                // stretch across the row.
                row.addView(View(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(0, 1, 1f)
                })
            }
            listContainer.addView(row)
        }
    }

    /**
     * 按分类和关键词过滤工具列表。
     *
     * @param keyword 用户输入的搜索关键词，为空时返回该分类全部工具
     * @param category 所选分类，为 null 时不限分类
     * @return 匹配的工具列表
     * @see ToolRegistry 工具注册中心
     */
    private fun filter(keyword: String, category: ToolCategory?): List<ToolSpec> {
        // The pool comes from ToolRegistry.byCategory when a category is set, and from
        // ToolRegistry.all when it is null.
        val pool = category?.let { ToolRegistry.byCategory(it) } ?: ToolRegistry.all()
        return if (keyword.isEmpty()) {
            pool
        } else {
            // A tool matches when its localized title, its summary or its id contains the keyword,
            // ignoring case. For example, "LAB" matches the id "labor".
            pool.filter { spec ->
                getString(spec.titleRes).contains(keyword, ignoreCase = true)
                    || getString(spec.summaryRes).contains(keyword, ignoreCase = true)
                    || spec.id.contains(keyword, ignoreCase = true)
            }
        }
    }

    private fun createGridCell(tool: ToolSpec): View {
        // Passing listContainer with attachToRoot false lets the layout resolve its params without
        // adding the view. render then replaces the params anyway.
        val item = inflater.inflate(R.layout.view_tool_grid_item, listContainer, false)
        item.findViewById<ImageView>(R.id.iv_icon).setImageResource(tool.iconRes)
        item.findViewById<TextView>(R.id.tv_title).setText(tool.titleRes)
        item.findViewById<TextView>(R.id.tv_summary).setText(tool.summaryRes)
        enableCardRipple(item)
        item.setOnClickListener {
            // The context is fetched at click time, and the tool's id selects which calculator the
            // activity opens.
            startActivity(CalculatorActivity.intent(requireContext(), tool.id))
        }
        return item
    }

    /**
     * The result truncates toward zero, so dp(7) at a density of 1.5 gives 10 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        // This key is shared by onSaveInstanceState and the first render in onViewCreated.
        private const val KEY_KEYWORD = "toolbox_keyword"
    }
}
