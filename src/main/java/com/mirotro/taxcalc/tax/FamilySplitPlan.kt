package com.mirotro.taxcalc.tax

/** 拆分后单套方案的全量计算结果（含双方汇总税额） */
data class FamilySplitPlan(
    val infantSplit: SplitRatio,
    val childEduSplit: SplitRatio,
    val housingSplit: SplitRatio,

    // 双方最终扣减月额
    val spouseASpecialMonthly: Double,    // 配偶 A 月专项总额
    val spouseBSpecialMonthly: Double,    // 配偶 B 月专项总额

    // 汇总税额
    val spouseATax: Double,
    val spouseBTax: Double,
    val totalTax: Double,

    val advices: List<AllocationAdvice>
)
