/* A calculator that CalculatorActivity opens, with its title, summary and icon resources. */
package com.mirotro.taxcalc.tool

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

enum class ToolCategory { TAX, FINANCE, DAILY }

/** An AMOUNT field takes a number; a SELECT field picks one of its SelectOptions. */
enum class FieldType { AMOUNT, SELECT }

data class SelectOption(val value: Double, val label: String)

data class ToolSpec(
    val id: String,
    @StringRes val titleRes: Int,
    @StringRes val summaryRes: Int,
    @DrawableRes val iconRes: Int,
    val category: ToolCategory
)
