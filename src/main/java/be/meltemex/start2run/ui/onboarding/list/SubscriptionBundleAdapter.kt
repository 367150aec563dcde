/*
 * Renders subscription bundles as RecyclerView cards that let the user pick a monthly or yearly
 * plan, buy or restore a purchase, and see or change an existing subscription. onCreateViewHolder
 * builds a BundleViewHolder for TYPE_BUNDLE, and bind casts each item to
 * SubscriptionBundleListItem and hands it to the holder. The holder attaches its click listeners
 * once in init. They read whichever item was bound last, so bind must run before any click can
 * land. Each bind works out prices, trial and discount texts, validity, visibility and the loading
 * state from that item alone, and every user action goes back through BundleClickListener.
 */
package be.meltemex.start2run.ui.onboarding.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.R
import be.meltemex.start2run.extensions.setStrikeThrough
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.model.Bundle
import be.meltemex.start2run.model.Subscription
import be.meltemex.start2run.ui.onboarding.list.utils.SubscriptionBundleDiffCallback
import be.meltemex.start2run.ui.onboarding.model.SubscriptionBundleListItem
import be.meltemex.start2run.utils.DateTimeUtil
import be.nextapps.core.ui.list.BaseAdapter
import be.nextapps.core.ui.list.ListItem
import be.nextapps.core.ui.views.LoadingButton
import com.google.android.material.card.MaterialCardView

class SubscriptionBundleAdapter(
    private val listener: BundleClickListener
) : BaseAdapter() {

    /**
     * Callbacks for user actions on a card. Purchase, restore and plan selection pass only the
     * Bundle, while change, cancel and manage pass the whole list item with its subscription and
     * prices.
     */
    interface BundleClickListener {
        fun onPurchaseMonthClicked(bundle: Bundle)
        fun onPurchaseYearClicked(bundle: Bundle)
        fun onRestoreClicked(bundle: Bundle)
        fun onMonthSubscriptionSelected(bundle: Bundle)
        fun onYearSubscriptionSelected(bundle: Bundle)
        fun onChangeToYearlyClicked(subscriptionBundleListItem: SubscriptionBundleListItem)
        fun onChangeToMonthlyClicked(subscriptionBundleListItem: SubscriptionBundleListItem)
        fun onCancelSubscriptionClicked(subscriptionBundleListItem: SubscriptionBundleListItem)
        fun onManageSubscriptionClicked(subscriptionBundleListItem: SubscriptionBundleListItem)
    }

    /**
     * List updates are diffed with SubscriptionBundleDiffCallback over the old and new item lists.
     */
    override fun getDiffCallback(oldData: List<ListItem>, newData: List<ListItem>): DiffUtil.Callback {
        return SubscriptionBundleDiffCallback(oldData, newData)
    }

    /**
     * TYPE_BUNDLE is the only view type accepted here, and any other value throws
     * IllegalStateException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_BUNDLE -> BundleViewHolder.create(parent, listener)
            else -> throw IllegalStateException("Invalid view type $viewType")
        }
    }

    /**
     * Holders of other types are ignored. For a BundleViewHolder, a null or differently typed item
     * makes the cast throw.
     */
    override fun bind(holder: RecyclerView.ViewHolder, item: Any?) {
        when (holder) {
            is BundleViewHolder -> holder.bind(item as SubscriptionBundleListItem)
        }
    }

    /**
     * One card. Listeners are attached once per holder, and every visual property is set again on
     * each bind, so a recycled holder keeps nothing from the item it showed before.
     */
    class BundleViewHolder(
        view: View,
        private val listener: BundleClickListener
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Set by bind. A click reaching a listener before the first bind would throw
         * UninitializedPropertyAccessException.
         */
        private lateinit var subscriptionBundleListItem : SubscriptionBundleListItem

        /**
         * Listeners read subscriptionBundleListItem when the click happens, not when they are
         * attached, so after recycling they report the item that is bound now.
         */
        init {

            // The plan the user buys follows the selected card: yearly when
            // hasSelectedYearSubscription is true, otherwise monthly.
            itemView.findViewById<LoadingButton>(R.id.buttonBuySubscription).setOnClickListener {
                if(subscriptionBundleListItem.hasSelectedYearSubscription){
                    listener.onPurchaseYearClicked(subscriptionBundleListItem.bundle)
                } else{
                    listener.onPurchaseMonthClicked(subscriptionBundleListItem.bundle)
                }

            }
            itemView.findViewById<LoadingButton>(R.id.buttonRestorePurchase).setOnClickListener {
                listener.onRestoreClicked(subscriptionBundleListItem.bundle)
            }
            itemView.findViewById<LoadingButton>(R.id.buttonSubscriptionChangeToYear).setOnClickListener {
                listener.onChangeToYearlyClicked(subscriptionBundleListItem)
            }
            itemView.findViewById<LoadingButton>(R.id.buttonSubscriptionChangeToMonth).setOnClickListener {
                listener.onChangeToMonthlyClicked(subscriptionBundleListItem)
            }
            itemView.findViewById<Button>(R.id.buttonCancelSubscription).setOnClickListener {
                listener.onCancelSubscriptionClicked(subscriptionBundleListItem)
            }
            itemView.findViewById<Button>(R.id.buttonManageSubscription).setOnClickListener {
                listener.onManageSubscriptionClicked(subscriptionBundleListItem)
            }

            // Card taps only report the chosen plan. The stroke and checkmark change only when a
            // new item with updated hasSelectedYearSubscription is bound.
            itemView.findViewById<MaterialCardView>(R.id.cardViewMonth).setOnClickListener {
                listener.onMonthSubscriptionSelected(subscriptionBundleListItem.bundle)
            }
            itemView.findViewById<MaterialCardView>(R.id.cardViewYear).setOnClickListener {
                listener.onYearSubscriptionSelected(subscriptionBundleListItem.bundle)
            }
        }

        fun bind(subscriptionBundleListItem: SubscriptionBundleListItem) {

            // Stored first so the listeners from init act on this item.
            this.subscriptionBundleListItem = subscriptionBundleListItem
            val hasSubscription = subscriptionBundleListItem.subscription != null
            // Both purchase flags need a GOOGLE subscription. An APPLE or other subscription
            // leaves both false, which hides the billing period, the current price and the change,
            // cancel and manage buttons, while validity is still shown.
            val purchasedMonthly = subscriptionBundleListItem.subscription?.type == Subscription.SubscriptionType.GOOGLE && subscriptionBundleListItem.hasPurchasedMonthlySubscription
            val purchasedYearly = subscriptionBundleListItem.subscription?.type == Subscription.SubscriptionType.GOOGLE && subscriptionBundleListItem.hasPurchasedYearlySubscription

            // Null when there is no subscription. endedAt is checked first, so even a GOOGLE
            // subscription with an end date shows "ends on" with the parsed and reformatted date
            // instead of the auto-renew text.
            val validityText = subscriptionBundleListItem.subscription?.let { subscription ->
                if (subscription.endedAt != null) {
                    itemView.context.getString(R.string.subscribe_labelMembershipEndsOn,
                        DateTimeUtil.formatDate(
                            DateTimeUtil.parseApiDate(subscription.endedAt)
                        ))
                } else if(subscription.type == Subscription.SubscriptionType.GOOGLE || subscription.type == Subscription.SubscriptionType.APPLE){
                    itemView.context.getString(R.string.subscribe_labelMembershipAutomaticRenew)
                } else{
                    itemView.context.getString(R.string.subscribe_labelMembershipActive)
                }
            }

            // A promo price that is null or an empty string counts as no promo.
            val hasMonthlyPromo = !subscriptionBundleListItem.monthlyPromoPrice.isNullOrEmpty()
            val hasYearlyPromo = !subscriptionBundleListItem.yearlyPromoPrice.isNullOrEmpty()
            // The trial text is null when the period is null or formats to an empty string, so the
            // checks below only need a null test.
            val monthlyTrialText = subscriptionBundleListItem.monthlyTrialPeriod?.let { period -> DateTimeUtil.formatPeriod(period) }?.takeIf { it.isNotEmpty() }
            val yearlyTrialText = subscriptionBundleListItem.yearlyTrialPeriod?.let { period -> DateTimeUtil.formatPeriod(period) }?.takeIf { it.isNotEmpty() }

            // Built for the selected plan only. An intro offer takes precedence over a trial, and
            // when neither exists the result is null, which hides the info text. The offer form
            // passes the promo price, the offer period, the full offer period, the regular price
            // and a fixed billing period for the plan.
            val introductoryPriceInfo = if(subscriptionBundleListItem.hasSelectedYearSubscription){
                if(subscriptionBundleListItem.yearlyIntroOfferAvailable){
                    itemView.context.getString(R.string.subscribe_discountDescriptionWithPeriods_label,
                        subscriptionBundleListItem.yearlyPromoPrice,
                        DateTimeUtil.formatPeriod(subscriptionBundleListItem.yearlyIntroOfferPeriod, false),
                        DateTimeUtil.formatPeriod(subscriptionBundleListItem.fullYearlyIntroOfferPeriod),
                        subscriptionBundleListItem.yearlyPrice,
                        DateTimeUtil.formatPeriod(DateTimeUtil.Period(0, 0, 1), false))
                } else{
                    yearlyTrialText?.let { trialText -> itemView.context.getString(R.string.subscribe_trial_description_label, trialText, subscriptionBundleListItem.yearlyPrice, DateTimeUtil.formatPeriod(DateTimeUtil.Period(0, 0, 1), false)) }
                }
            } else {
                if (subscriptionBundleListItem.monthlyIntroOfferAvailable){
                    itemView.context.getString(R.string.subscribe_discountDescriptionWithPeriods_label,
                        subscriptionBundleListItem.monthlyPromoPrice,
                        DateTimeUtil.formatPeriod(subscriptionBundleListItem.monthlyIntroOfferPeriod, false),
                        DateTimeUtil.formatPeriod(subscriptionBundleListItem.fullMonthlyIntroOfferPeriod),
                        subscriptionBundleListItem.monthlyPrice,
                        DateTimeUtil.formatPeriod(DateTimeUtil.Period(0, 1, 0), false))
                } else{
                    monthlyTrialText?.let { trialText -> itemView.context.getString(R.string.subscribe_trial_description_label, trialText, subscriptionBundleListItem.monthlyPrice, DateTimeUtil.formatPeriod(DateTimeUtil.Period(0, 1, 0), false)) }
                }
            }

            // Badge for the yearly card: the discount label when an intro offer exists, else the
            // trial label, else null, which hides textViewYearTrial.
            val yearlyDiscountOrTrialLabel = if(subscriptionBundleListItem.yearlyIntroOfferAvailable){
                itemView.context.getString(R.string.subscribe_discount_label, DateTimeUtil.formatPeriod(subscriptionBundleListItem.fullYearlyIntroOfferPeriod))
            } else {
                yearlyTrialText?.let { trialText -> itemView.context.getString(R.string.subscribe_trial_label, trialText) }
            }

            // Same choice for the monthly card, shown or hidden by textViewMonthTrial.
            val monthlyDiscountOrTrialLabel = if(subscriptionBundleListItem.monthlyIntroOfferAvailable){
                itemView.context.getString(R.string.subscribe_discount_label, DateTimeUtil.formatPeriod(subscriptionBundleListItem.fullMonthlyIntroOfferPeriod))
            } else {
                monthlyTrialText?.let { trialText -> itemView.context.getString(R.string.subscribe_trial_label, trialText) }
            }

            val subscriptionProcessState = subscriptionBundleListItem.loadingState
            // Each action button is enabled in DONE and in its own in-progress state. For example,
            // in RESTORING_PURCHASE only the restore button stays enabled among these four, so a
            // second operation cannot start while one is running.
            itemView.findViewById<LoadingButton>(R.id.buttonBuySubscription).isEnabled = subscriptionProcessState == SubscriptionBundleListItem.SubscriptionLoadingState.DONE || subscriptionProcessState == SubscriptionBundleListItem.SubscriptionLoadingState.PURCHASING_SUBSCRIPTION_MONTH || subscriptionProcessState == SubscriptionBundleListItem.SubscriptionLoadingState.PURCHASING_SUBSCRIPTION_YEAR
            itemView.findViewById<LoadingButton>(R.id.buttonRestorePurchase).isEnabled = subscriptionProcessState == SubscriptionBundleListItem.SubscriptionLoadingState.DONE || subscriptionProcessState == SubscriptionBundleListItem.SubscriptionLoadingState.RESTORING_PURCHASE
            itemView.findViewById<LoadingButton>(R.id.buttonSubscriptionChangeToYear).isEnabled = subscriptionProcessState == SubscriptionBundleListItem.SubscriptionLoadingState.DONE || subscriptionProcessState == SubscriptionBundleListItem.SubscriptionLoadingState.CHANGING_TO_YEAR
            itemView.findViewById<LoadingButton>(R.id.buttonSubscriptionChangeToMonth).isEnabled = subscriptionProcessState == SubscriptionBundleListItem.SubscriptionLoadingState.DONE || subscriptionProcessState == SubscriptionBundleListItem.SubscriptionLoadingState.CHANGING_TO_MONTH

            // Either purchase state shows the spinner on the single buy button. Every other state
            // stops it, so a recycled or updated holder does not keep spinning.
            if(subscriptionProcessState == SubscriptionBundleListItem.SubscriptionLoadingState.PURCHASING_SUBSCRIPTION_MONTH || subscriptionProcessState == SubscriptionBundleListItem.SubscriptionLoadingState.PURCHASING_SUBSCRIPTION_YEAR){
                itemView.findViewById<LoadingButton>(R.id.buttonBuySubscription).startLoading()
            } else{
                itemView.findViewById<LoadingButton>(R.id.buttonBuySubscription).stopLoading()
            }

            // The restore spinner runs only in RESTORING_PURCHASE.
            if(subscriptionProcessState == SubscriptionBundleListItem.SubscriptionLoadingState.RESTORING_PURCHASE){
                itemView.findViewById<LoadingButton>(R.id.buttonRestorePurchase).startLoading()
            } else{
                itemView.findViewById<LoadingButton>(R.id.buttonRestorePurchase).stopLoading()
            }

            // The change-to-year spinner runs only in CHANGING_TO_YEAR, and the change-to-month
            // spinner below follows the same pattern with CHANGING_TO_MONTH.
            if (subscriptionProcessState == SubscriptionBundleListItem.SubscriptionLoadingState.CHANGING_TO_YEAR){
                itemView.findViewById<LoadingButton>(R.id.buttonSubscriptionChangeToYear).startLoading()
            } else{
                itemView.findViewById<LoadingButton>(R.id.buttonSubscriptionChangeToYear).stopLoading()
            }

            if (subscriptionProcessState == SubscriptionBundleListItem.SubscriptionLoadingState.CHANGING_TO_MONTH){
                itemView.findViewById<LoadingButton>(R.id.buttonSubscriptionChangeToMonth).startLoading()
            } else{
                itemView.findViewById<LoadingButton>(R.id.buttonSubscriptionChangeToMonth).stopLoading()
            }

            // Loads the bundle icon's small URL as a circle. R.drawable.ic_user is the
            // placeholder, including when the icon is null.
            ImageLoader.loadImage(itemView.findViewById<ImageView>(R.id.imageViewIcon), subscriptionBundleListItem.bundle.icon?.smallUrl, placeholderRes = R.drawable.ic_user, transformation = ImageLoader.Transformation.Circle)

            itemView.findViewById<TextView>(R.id.textViewTitle).text = subscriptionBundleListItem.bundle.title
            itemView.findViewById<TextView>(R.id.textViewDescription1).text = subscriptionBundleListItem.bundle.description1
            itemView.findViewById<TextView>(R.id.textViewDescription2).text = subscriptionBundleListItem.bundle.description2

            // your subscription
            itemView.findViewById<TextView>(R.id.textViewBillingPeriod).text = itemView.context.getString(if (purchasedYearly) R.string.subscribe_labelBilledAnnually else R.string.subscribe_labelBilledMonthly)
            // The billing period text defaults to monthly wording but is only visible when a
            // GOOGLE monthly or yearly purchase exists.
            itemView.findViewById<TextView>(R.id.textViewBillingPeriod).isVisible = purchasedMonthly || purchasedYearly
            // If both purchase flags are true, the yearly price wins.
            itemView.findViewById<TextView>(R.id.textViewCurrentPrice).text = if (purchasedYearly) subscriptionBundleListItem.yearlyPrice else subscriptionBundleListItem.monthlyPrice
            itemView.findViewById<TextView>(R.id.textViewCurrentPrice).isVisible = purchasedMonthly || purchasedYearly
            // Visible for any subscription type. validityText is non-null exactly when a
            // subscription exists.
            itemView.findViewById<TextView>(R.id.textViewValidity).isVisible = hasSubscription
            itemView.findViewById<TextView>(R.id.textViewValidity).text = validityText

            // subscription actions
            itemView.findViewById<LoadingButton>(R.id.buttonBuySubscription).isVisible =
                !hasSubscription
            // Buy and restore appear only while the user has no subscription, together with the
            // plan cards.
            itemView.findViewById<LoadingButton>(R.id.buttonRestorePurchase).isVisible =
                !hasSubscription
            // Offered only when exactly one plan is purchased. If both flags are true, neither
            // change button shows.
            itemView.findViewById<LoadingButton>(R.id.buttonSubscriptionChangeToYear).isVisible =
                (purchasedMonthly && !purchasedYearly)
            itemView.findViewById<LoadingButton>(R.id.buttonSubscriptionChangeToMonth).isVisible =
                (purchasedYearly && !purchasedMonthly)
            // Cancel and manage are mutually exclusive. Cancel shows while the subscription has no
            // end date, and manage shows once endedAt is set.
            itemView.findViewById<Button>(R.id.buttonCancelSubscription).isVisible =
                (purchasedMonthly || purchasedYearly) && subscriptionBundleListItem.subscription?.endedAt == null
            itemView.findViewById<Button>(R.id.buttonManageSubscription).isVisible =
                (purchasedMonthly || purchasedYearly) && subscriptionBundleListItem.subscription?.endedAt != null

            // Plan cards disappear as soon as any subscription exists, whatever its type.
            itemView.findViewById<MaterialCardView>(R.id.cardViewMonth).isVisible = !hasSubscription
            // The monthly card counts as selected whenever the yearly one is not. Its stroke and
            // checkmark use the inverse of the yearly card's values.
            itemView.findViewById<MaterialCardView>(R.id.cardViewMonth).setStrokeColor(ContextCompat.getColor(itemView.context, if (subscriptionBundleListItem.hasSelectedYearSubscription) R.color.subscription_unselected_card_stroke else R.color.subscription_selected_card_stroke))
            itemView.findViewById<ImageView>(R.id.imageViewCardMonthSelected).isVisible = !subscriptionBundleListItem.hasSelectedYearSubscription
            itemView.findViewById<TextView>(R.id.textViewMonthPrice).text = subscriptionBundleListItem.monthlyPrice
            // With a promo, the regular price switches to the regular-weight font and is struck
            // through, and the promo price shows beside it. Without a promo, it shows in semibold
            // without a strike.
            itemView.findViewById<TextView>(R.id.textViewMonthPrice).typeface = ResourcesCompat.getFont(itemView.context, if (hasMonthlyPromo) R.font.barlowsemicondensed_regular else R.font.barlowsemicondensed_semibold)
            itemView.findViewById<TextView>(R.id.textViewMonthPrice).setStrikeThrough(hasMonthlyPromo)
            itemView.findViewById<TextView>(R.id.textViewMonthPricePromo).text = subscriptionBundleListItem.monthlyPromoPrice
            itemView.findViewById<TextView>(R.id.textViewMonthPricePromo).isVisible = hasMonthlyPromo
            // The promo badge also needs no existing subscription, unlike the promo price text
            // above.
            itemView.findViewById<TextView>(R.id.textViewMonthPromo).isVisible = !hasSubscription && hasMonthlyPromo
            itemView.findViewById<TextView>(R.id.textViewMonthTrial).text = monthlyDiscountOrTrialLabel
            itemView.findViewById<TextView>(R.id.textViewMonthTrial).isVisible = monthlyDiscountOrTrialLabel != null

            itemView.findViewById<MaterialCardView>(R.id.cardViewYear).isVisible = !hasSubscription
            // Mirrors the monthly card: selected stroke and checkmark when
            // hasSelectedYearSubscription is true.
            itemView.findViewById<MaterialCardView>(R.id.cardViewYear).setStrokeColor(ContextCompat.getColor(itemView.context, if (subscriptionBundleListItem.hasSelectedYearSubscription) R.color.subscription_selected_card_stroke else R.color.subscription_unselected_card_stroke))
            itemView.findViewById<ImageView>(R.id.imageViewCardYearSelected).isVisible = subscriptionBundleListItem.hasSelectedYearSubscription
            itemView.findViewById<TextView>(R.id.textViewYearPrice).text = subscriptionBundleListItem.yearlyPrice
            // Same promo styling as the monthly price, driven by hasYearlyPromo.
            itemView.findViewById<TextView>(R.id.textViewYearPrice).typeface = ResourcesCompat.getFont(itemView.context, if (hasYearlyPromo) R.font.barlowsemicondensed_regular else R.font.barlowsemicondensed_semibold)
            itemView.findViewById<TextView>(R.id.textViewYearPrice).setStrikeThrough(hasYearlyPromo)
            itemView.findViewById<TextView>(R.id.textViewYearPricePromo).text = subscriptionBundleListItem.yearlyPromoPrice
            itemView.findViewById<TextView>(R.id.textViewYearPricePromo).isVisible = hasYearlyPromo
            itemView.findViewById<TextView>(R.id.textViewYearPromo).isVisible = !hasSubscription && hasYearlyPromo
            itemView.findViewById<TextView>(R.id.textViewYearTrial).text = yearlyDiscountOrTrialLabel
            itemView.findViewById<TextView>(R.id.textViewYearTrial).isVisible = yearlyDiscountOrTrialLabel != null

            itemView.findViewById<TextView>(R.id.textViewIntroductoryPriceInfo).text = introductoryPriceInfo
            // Hidden for subscribers and when no intro offer or trial text was built for the
            // selected plan.
            itemView.findViewById<TextView>(R.id.textViewIntroductoryPriceInfo).isVisible = !hasSubscription && introductoryPriceInfo != null
            // The terms follow only the selected plan's intro offer flag. A plan with just a trial
            // shows the info text but not the terms.
            itemView.findViewById<TextView>(R.id.textViewIntroductoryPriceTerms).isVisible = !hasSubscription && if(subscriptionBundleListItem.hasSelectedYearSubscription) subscriptionBundleListItem.yearlyIntroOfferAvailable else subscriptionBundleListItem.monthlyIntroOfferAvailable
        }

        companion object {
            /**
             * Inflates without attaching to the parent, because RecyclerView adds the item view
             * itself.
             */
            fun create(parent: ViewGroup, listener: BundleClickListener): BundleViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_subscription_bundle, parent, false)
                return BundleViewHolder(view, listener)
            }
        }
    }

    companion object {
        /**
         * The only view type onCreateViewHolder accepts.
         */
        const val TYPE_BUNDLE = 1
    }
}
