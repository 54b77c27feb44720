/* Every calculator that CalculatorActivity.intent opens, in the toolbox's order. */
package com.mirotro.taxcalc.tool

import com.mirotro.taxcalc.R

object ToolRegistry {

    /**
     * These ids are the toolId strings CalculatorActivity switches on: intent sends "bonus" and
     * "settlement" to their own screens, and onCreate's else branch handles "reverse_salary".
     */
    private val tools = listOf(
        ToolSpec("home", R.string.tool_home_title, R.string.tool_home_summary, R.drawable.ic_tool_home, ToolCategory.TAX),
        ToolSpec("labor", R.string.fengnian_toolbox_labor, R.string.fengnian_toolbox_labor_desc, R.drawable.ic_tool_labor, ToolCategory.TAX),
        ToolSpec("manuscript", R.string.tool_manuscript_title, R.string.tool_manuscript_summary, R.drawable.ic_tool_manuscript, ToolCategory.TAX),
        ToolSpec("bonus", R.string.fengnian_toolbox_bonus, R.string.fengnian_toolbox_bonus_desc, R.drawable.ic_tool_bonus, ToolCategory.TAX),
        ToolSpec("settlement", R.string.fengnian_toolbox_settlement, R.string.fengnian_toolbox_settlement_desc, R.drawable.ic_tool_settlement, ToolCategory.TAX),
        ToolSpec("reverse_salary", R.string.fengnian_toolbox_reverse, R.string.fengnian_toolbox_reverse_desc, R.drawable.ic_tool_reverse, ToolCategory.FINANCE)
    )

    fun all(): List<ToolSpec> = tools

    /**
     * A linear search by id that gives null for an unknown id, which CalculatorActivity answers
     * with a toast and finish.
     */
    fun find(id: String): ToolSpec? = tools.firstOrNull { it.id == id }

    /**
     * Keeps registry order within a category; no tool here is DAILY, so that category gives an
     * empty list.
     */
    fun byCategory(category: ToolCategory): List<ToolSpec> = tools.filter { it.category == category }
}
