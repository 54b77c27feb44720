/*
 * Finds the split of family deductions between two spouses that gives the lowest combined annual
 * income tax. optimize turns the counts and the housing mode into monthly deduction totals and
 * builds a short list of candidate ratios for each item. It then calls evaluatePlan for every
 * combination. evaluatePlan adds up each spouse's monthly deductions, annualizes them and runs
 * each spouse through ComprehensiveIncomeCalculator.annualSettlement. Savings are measured against
 * the HALF/HALF/ALL_A plan, and buildSummaryAdvice turns the winning plan into a message. The
 * object keeps no state between calls.
 */
package com.mirotro.taxcalc.tax

object FamilyDeductionOptimizer {

    fun optimize(input: FamilyTaxInput): FamilyOptimizationResult {
        // Negative counts are clamped to zero, so an infantCount of -1 gives an infantTotal of 0
        // and leaves HALF as the only infant option.
        val infant = input.infantCount.coerceAtLeast(0)
        val child = input.childEduCount.coerceAtLeast(0)

        // Each infant or child adds 2,000 per month; for example, 2 children give a childTotal of
        // 4,000.
        val infantTotal = infant * 2_000.0
        val childTotal = child * 2_000.0
        // A mortgage is a fixed 1,000 per month, while rent uses the caller's monthly tier,
        // clamped at zero.
        val housingTotal = when (input.housingMode) {
            HousingMode.NONE -> 0.0
            HousingMode.MORTGAGE -> 1_000.0
            HousingMode.RENT -> input.rentTierMonthly.coerceAtLeast(0.0)
        }

        // When an item is absent, only HALF is tried, so the search does not repeat plans that
        // differ only in an unused ratio.
        val infantOptions = if (infant > 0) {
            listOf(SplitRatio.HALF, SplitRatio.ALL_A, SplitRatio.ALL_B)
        } else {
            listOf(SplitRatio.HALF)
        }
        val childOptions = if (child > 0) {
            listOf(SplitRatio.HALF, SplitRatio.ALL_A, SplitRatio.ALL_B)
        } else {
            listOf(SplitRatio.HALF)
        }
        // Housing is only ever tried as ALL_A or ALL_B; with no housing, ALL_A stands alone as the
        // single option.
        val housingOptions = if (input.housingMode != HousingMode.NONE) {
            listOf(SplitRatio.ALL_A, SplitRatio.ALL_B)
        } else {
            listOf(SplitRatio.ALL_A)
        }

        // This plan is the baseline for savings. Every option list contains its ratios, so the
        // loop evaluates it again, trying at most 3 × 3 × 2 = 18 plans.
        val defaultPlan = evaluatePlan(
            input = input,
            infantRatio = SplitRatio.HALF,
            childRatio = SplitRatio.HALF,
            housingRatio = SplitRatio.ALL_A,
            infantTotalMonthly = infantTotal,
            childTotalMonthly = childTotal,
            housingTotalMonthly = housingTotal
        )

        var best = defaultPlan
        for (infantRatio in infantOptions) {
            for (childRatio in childOptions) {
                for (housingRatio in housingOptions) {
                    val candidate = evaluatePlan(
                        input = input,
                        infantRatio = infantRatio,
                        childRatio = childRatio,
                        housingRatio = housingRatio,
                        infantTotalMonthly = infantTotal,
                        childTotalMonthly = childTotal,
                        housingTotalMonthly = housingTotal
                    )
                    // The strict comparison keeps the earlier plan on ties, so the default stays
                    // best unless some candidate is strictly cheaper.
                    if (candidate.totalTax < best.totalTax) {
                        best = candidate
                    }
                }
            }
        }

        // best starts at the default and is only replaced by a lower tax, so this difference is
        // never negative before rounding.
        val savings = Money.round((defaultPlan.totalTax - best.totalTax).coerceAtLeast(0.0))
        val summary = buildSummaryAdvice(input, best, savings)
        return FamilyOptimizationResult(
            optimalPlan = best,
            baselineTotalTax = defaultPlan.totalTax,
            taxSaved = savings,
            summaryAdvice = summary
        )
    }

    private fun evaluatePlan(
        input: FamilyTaxInput,
        infantRatio: SplitRatio,
        childRatio: SplitRatio,
        housingRatio: SplitRatio,
        infantTotalMonthly: Double,
        childTotalMonthly: Double,
        housingTotalMonthly: Double
    ): FamilySplitPlan {
        // Elderly amounts go to each spouse whole, and split items are scaled by the ratio. For
        // example, with a spouseARatio of 0.5 on a child total of 2,000 plus 1,000 elderly, spouse
        // A gets 2,000 a month.
        val spouseAMonthly = Money.round(
            input.spouseAElderlyMonthly.coerceAtLeast(0.0) +
                (infantRatio.spouseARatio * infantTotalMonthly) +
                (childRatio.spouseARatio * childTotalMonthly) +
                (housingRatio.spouseARatio * housingTotalMonthly)
        )
        val spouseBMonthly = Money.round(
            input.spouseBElderlyMonthly.coerceAtLeast(0.0) +
                (infantRatio.spouseBRatio * infantTotalMonthly) +
                (childRatio.spouseBRatio * childTotalMonthly) +
                (housingRatio.spouseBRatio * housingTotalMonthly)
        )

        // The monthly total times 12 becomes the annual special additional deduction. Salary and
        // social contributions are clamped at zero before settlement.
        val spouseATax = ComprehensiveIncomeCalculator.annualSettlement(
            SettlementInput(
                comprehensiveIncome = input.spouseAAnnualSalary.coerceAtLeast(0.0),
                specialDeductionAnnual = input.spouseAAnnualSocial.coerceAtLeast(0.0),
                specialAdditionalAnnual = spouseAMonthly * 12.0
            )
        ).taxPayable

        val spouseBTax = ComprehensiveIncomeCalculator.annualSettlement(
            SettlementInput(
                comprehensiveIncome = input.spouseBAnnualSalary.coerceAtLeast(0.0),
                specialDeductionAnnual = input.spouseBAnnualSocial.coerceAtLeast(0.0),
                specialAdditionalAnnual = spouseBMonthly * 12.0
            )
        ).taxPayable

        // Candidate plans are ranked by this rounded sum of the two spouses' taxPayable values.
        val totalTax = Money.round(spouseATax + spouseBTax)
        val itemAdvices = mutableListOf<AllocationAdvice>()

        // Advice entries are added only for items with a positive total, in the order infant,
        // child, housing, elderly. An empty list is what buildSummaryAdvice checks for.
        if (infantTotalMonthly > 0.0) {
            itemAdvices.add(
                AllocationAdvice(
                    itemName = "3岁以下婴幼儿照护（${input.infantCount}人）",
                    monthlyTotal = infantTotalMonthly,
                    splitLabel = infantRatio.label,
                    spouseAMonthly = Money.round(infantRatio.spouseARatio * infantTotalMonthly),
                    spouseBMonthly = Money.round(infantRatio.spouseBRatio * infantTotalMonthly)
                )
            )
        }
        if (childTotalMonthly > 0.0) {
            itemAdvices.add(
                AllocationAdvice(
                    itemName = "子女教育（${input.childEduCount}人）",
                    monthlyTotal = childTotalMonthly,
                    splitLabel = childRatio.label,
                    spouseAMonthly = Money.round(childRatio.spouseARatio * childTotalMonthly),
                    spouseBMonthly = Money.round(childRatio.spouseBRatio * childTotalMonthly)
                )
            )
        }
        if (housingTotalMonthly > 0.0) {
            itemAdvices.add(
                AllocationAdvice(
                    itemName = input.housingMode.label,
                    monthlyTotal = housingTotalMonthly,
                    splitLabel = housingRatio.label,
                    spouseAMonthly = Money.round(housingRatio.spouseARatio * housingTotalMonthly),
                    spouseBMonthly = Money.round(housingRatio.spouseBRatio * housingTotalMonthly)
                )
            )
        }
        // Elderly amounts are not split between the spouses; each spouse's own amount is recorded
        // as given.
        if (input.spouseAElderlyMonthly > 0.0 || input.spouseBElderlyMonthly > 0.0) {
            itemAdvices.add(
                AllocationAdvice(
                    itemName = "各自赡养老人（独立扣除）",
                    monthlyTotal = Money.round(
                        input.spouseAElderlyMonthly +
                            input.spouseBElderlyMonthly
                    ),
                    splitLabel = "各自名下定额扣除",
                    spouseAMonthly = Money.round(input.spouseAElderlyMonthly),
                    spouseBMonthly = Money.round(input.spouseBElderlyMonthly)
                )
            )
        }

        return FamilySplitPlan(
            infantSplit = infantRatio,
            childEduSplit = childRatio,
            housingSplit = housingRatio,
            spouseASpecialMonthly = spouseAMonthly,
            spouseBSpecialMonthly = spouseBMonthly,
            spouseATax = spouseATax,
            spouseBTax = spouseBTax,
            totalTax = totalTax,
            advices = itemAdvices
        )
    }

    private fun buildSummaryAdvice(
        input: FamilyTaxInput,
        best: FamilySplitPlan,
        savings: Double
    ): String {
        // An empty advice list means no item had a positive amount, so a fixed message is returned
        // without any tax figures.
        if (best.advices.isEmpty()) {
            return "当前未勾选可分配的家庭专项附加扣除项目。"
        }
        // Positive savings give a message that quotes both the lowest family tax and the amount
        // saved against the default split.
        return if (savings > 0.0) {
            "建议按上方最优比例填报，家庭年度总个税最低为 ¥${Money.format(best.totalTax)}，比默认均摊可省税 ¥${Money.format(savings)}。"
        } else {
            // On equal salaries spouse A ("本人") is named as the main claimant; otherwise the
            // higher earner is named.
            val mainDeductor = if (input.spouseAAnnualSalary >= input.spouseBAnnualSalary) "本人" else "配偶"
            "当前默认分摊与最优方案税负一致（家庭总个税 ¥${Money.format(best.totalTax)}），可保持现有填报或由${mainDeductor}主扣。"
        }
    }
}
