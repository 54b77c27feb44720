package com.mirotro.taxcalc.tax

/** 家庭优化最终结果（含跨夫妻与普通模式对比） */
data class FamilyOptimizationResult(
    val optimalPlan: FamilySplitPlan,
    val baselineTotalTax: Double,         // 无特殊拆分基准总税
    val taxSaved: Double,                 // 跨夫妻比例优化节省的税额
    val summaryAdvice: String
)
