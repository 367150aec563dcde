/*
 * Wraps GooglePlayBillingHelper and forwards its purchase and error events to one optional
 * listener, having registered itself as that helper's listener during construction.
 * getSubscriptionProducts stores the fetched SkuDetails and turns them into Price values.
 * purchaseSubscription looks its product up in that stored list, so products must be fetched
 * before a purchase can start. The purchase queries pass the helper's results through, either
 * filtered by product id or whole.
 */
package be.meltemex.start2run.utils

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

class BillingHelper(context: Context) : GooglePlayBillingHelper.GooglePlayBillingHelperListener {
    private val googlePlayBillingHelper = GooglePlayBillingHelper(context)
    /**
     * Stays null until setBillingHelperListener is called, and forwarded events are dropped while
     * it is null.
     */
    private var listener: BillingHelperListener? = null

    /**
     * Replaced as a whole on every getSubscriptionProducts result and read by
     * purchaseSubscription.
     */
    private var subscriptionProducts: List<SkuDetails> = listOf()

    interface BillingHelperListener {
        fun onItemPurchased(purchase: Purchase)
        fun onError(error: GooglePlayBillingHelper.Error)
    }

    data class Price(
        val productId: String,
        val formattedPrice: String,
        val formattedPromoPrice: String,
        val formattedIntroductoryPrice: String,
        val introductoryPricePeriod: DateTimeUtil.Period,
        val introductoryPriceCycles: Int,
        val freeTrialPeriod: DateTimeUtil.Period
    )

    init {
        googlePlayBillingHelper.setBillingHelperListener(this)
    }

    fun setBillingHelperListener(listener: BillingHelperListener) {
        this.listener = listener
    }

    fun getSubscriptionProducts(productIds: List<String>, successCallback: (products: List<Price>) -> Unit) {
        googlePlayBillingHelper.getSubscriptionProducts(productIds) { products ->
            subscriptionProducts = products

            val productsPrices = products.map {
                with(it) {
                    // For example, price "€4" with originalPrice "€6" gives formattedPromoPrice
                    // "€4", while equal prices give "".
                    Price(
                        sku,
                        originalPrice,
                        // The promo price is only set when it differs from the original price
                        price.takeIf { price != originalPrice } ?: "",
                        introductoryPrice,
                        DateTimeUtil.parsePeriod(introductoryPricePeriod),
                        introductoryPriceCycles,
                        DateTimeUtil.parsePeriod(freeTrialPeriod)
                    )
                }
            }
            successCallback(productsPrices)
        }
    }

    fun purchaseSubscription(
        productId: String,
        oldProductId: String?,
        oldProductPurchaseToken: String?,
        activity: Activity
    ) {
        // An id that was not in the last fetched list ends the call with no purchase, callback or
        // error.
        val product = subscriptionProducts.firstOrNull { it.sku == productId } ?: return
        googlePlayBillingHelper.purchaseProduct(
            product,
            oldProductId,
            oldProductPurchaseToken,
            activity
        )
    }

    fun getSubscriptionPurchases(productIds: Array<String>, successCallback: (purchases: List<Purchase>) -> Unit) {
        // A null purchasesList yields an empty list, and only purchases whose sku appears in
        // productIds are kept.
        googlePlayBillingHelper.getSubscriptionPurchases { result ->
            successCallback(result.purchasesList?.filter { productIds.contains(it.sku) } ?: listOf())
        }
    }

    fun getAllSubscriptionPurchases(successCallback: (purchases: List<Purchase>) -> Unit) {
        // A null purchasesList yields an empty list.
        googlePlayBillingHelper.getSubscriptionPurchases { result ->
            successCallback(result.purchasesList ?: listOf())
        }
    }

    override fun onItemPurchased(purchase: Purchase) {
        listener?.onItemPurchased(purchase)
    }

    override fun onError(error: GooglePlayBillingHelper.Error) {
        listener?.onError(error)
    }
}
