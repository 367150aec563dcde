package be.meltemex.start2run.ui.onboarding.model

import be.meltemex.start2run.model.Bundle
import be.meltemex.start2run.model.Subscription
import be.meltemex.start2run.utils.DateTimeUtil

/**
 * One bundle on the subscription screen: its store prices and offers per plan, the user's
 * subscription on it, what is bought in the store and which action is in progress.
 */
data class SubscriptionBundleListItem(
    val bundle: Bundle,
    val subscription: Subscription?,
    val monthlyPrice: String?,
    val monthlyPromoPrice: String?,
    val monthlyIntroOfferAvailable: Boolean,
    val monthlyIntroOfferPeriod: DateTimeUtil.Period?,
    val monthlyIntroOfferCycles: Int,
    val monthlyTrialPeriod: DateTimeUtil.Period?,
    val yearlyPrice: String?,
    val yearlyPromoPrice: String?,
    val yearlyIntroOfferAvailable: Boolean,
    val yearlyIntroOfferPeriod: DateTimeUtil.Period?,
    val yearlyIntroOfferCycles: Int,
    val yearlyTrialPeriod: DateTimeUtil.Period?,
    val loadingState: SubscriptionLoadingState,
    val isReadOnly: Boolean,
    val hasPurchasedYearlySubscription: Boolean,
    val hasPurchasedMonthlySubscription: Boolean,
    val hasSelectedYearSubscription: Boolean
) {
    /** The whole time the intro price applies: one period for each cycle. */
    val fullMonthlyIntroOfferPeriod: DateTimeUtil.Period?
        get() = monthlyIntroOfferPeriod?.times(monthlyIntroOfferCycles)

    val fullYearlyIntroOfferPeriod: DateTimeUtil.Period?
        get() = yearlyIntroOfferPeriod?.times(yearlyIntroOfferCycles)

    private fun DateTimeUtil.Period.times(cycles: Int) = DateTimeUtil.Period(days * cycles, months * cycles, years * cycles)

    enum class SubscriptionLoadingState {
        DONE,
        PURCHASING_SUBSCRIPTION_MONTH,
        PURCHASING_SUBSCRIPTION_YEAR,
        RESTORING_PURCHASE,
        CHANGING_TO_YEAR,
        CHANGING_TO_MONTH,
        PURCHASING_OTHER_SUBSCRIPTION
    }
}
