/*
 * Rounds amounts to the fen (two decimals, half up) and formats them for display with thousands
 * separators; withDecimals = false drops the fen for compact figures.
 */
package com.mirotro.taxcalc.tax

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

object Money {

    fun round(value: Double): Double =
        BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toDouble()

    fun format(value: Double, withDecimals: Boolean = true): String =
        if (withDecimals) {
            String.format(Locale.US, "%,.2f", round(value))
        } else {
            String.format(Locale.US, "%,.0f", BigDecimal.valueOf(value).setScale(0, RoundingMode.HALF_UP))
        }
}
