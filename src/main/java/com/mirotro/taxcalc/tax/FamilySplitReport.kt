package com.mirotro.taxcalc.tax

import java.util.UUID

/** 家庭分配优化报告记录（完整字段，含与普通模式的对比） */
data class FamilySplitReport(
    val id: String = UUID.randomUUID().toString(),
    val spouseAAnnualSalary: Double,
    val spouseBAnnualSalary: Double,
    val optimalTotalTax: Double,          // 优化后双方总税
    val baselineTotalTax: Double,         // 无特殊拆分基准总税
    val taxSaved: Double,
    val spouseASpecialMonthly: Double,
    val spouseBSpecialMonthly: Double,
    val summaryAdvice: String,
    val advices: List<AllocationAdvice>,
    val createdAtMillis: Long = System.currentTimeMillis(),
    val syncState: SyncState = SyncState.PENDING,
    val syncOrderNo: String = "",
    val syncedAtMillis: Long = 0L,
)
