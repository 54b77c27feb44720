/*
 * Fixed spouse split options, each pairing two ratios that sum to 1.0 with a display label.
 */
package com.mirotro.taxcalc.tax

/** 夫妻双方的拆分比例。A 是本人，B 是配偶。 */
enum class SplitRatio(val spouseARatio: Double, val spouseBRatio: Double, val label: String) {
    ALL_A(1.0, 0.0, "本人 100% / 配偶 0%"),
    HALF(0.5, 0.5, "双方各 50%"),
    ALL_B(0.0, 1.0, "本人 0% / 配偶 100%")
}
