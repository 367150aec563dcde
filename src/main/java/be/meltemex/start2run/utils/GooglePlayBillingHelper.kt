/*
 * Wraps the Play Billing client so callers can load subscription details, start a purchase or
 * subscription change, and read existing subscription purchases, with failures and completed
 * purchases reported through one registered listener. The two query methods go through
 * executeBillingFunction, which runs the request at once when connected or first opens a
 * connection and runs it from the setup callback. purchaseProduct calls the client directly
 * without opening a connection, so it expects an earlier query to have connected. Purchase
 * outcomes arrive asynchronously in onPurchasesUpdated, which passes each item to handlePurchase.
 * The listener hears of a purchase only once it is acknowledged.
 */
package be.meltemex.start2run.utils

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchasesResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

class GooglePlayBillingHelper(context: Context) : PurchasesUpdatedListener {

    /**
     * Set only in the setup callback and cleared on disconnect; while false, the next query opens
     * a new connection before running.
     */
    private var isConnected: Boolean = false
    /**
     * Until a listener is set, errors and purchases are only logged or dropped.
     */
    private var listener: GooglePlayBillingHelperListener? = null

    /**
     * Registering this object as the listener routes every billing flow result to
     * onPurchasesUpdated; pending purchases are allowed but ignored later, since handlePurchase
     * acts only on PURCHASED.
     */
    private val billingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    /**
     * onItemPurchased is called from the acknowledgement callback, never directly from the billing
     * flow result.
     */
    interface GooglePlayBillingHelperListener {
        fun onError(error: Error)
        fun onItemPurchased(purchase: Purchase)
    }

    enum class Error {
        /**
         * PURCHASE_OK_BUT_NO_DATA is raised when the flow reports OK but the purchase list is null
         * or empty.
         */
        SUBSCRIPTION_NOT_SUPPORTED, PURCHASE_CANCELED, GENERAL, PURCHASE_OK_BUT_NO_DATA
    }

    companion object {
        private const val BILLING_HELPER_TAG = "GooglePlayBillingHelper"
    }

    fun setBillingHelperListener(listener: GooglePlayBillingHelperListener) {
        this.listener = listener
    }

    private fun executeBillingFunction(functionToExecute: () -> Unit) {
        if (isConnected) {
            functionToExecute()
        } else {
            startConnection(functionToExecute)
        }
    }

    /**
     * The callback runs only on an OK setup; on failure the queued request is dropped, the
     * listener gets GENERAL and isConnected stays false, so the next query retries. A disconnect
     * only clears the flag and does not reconnect.
     */
    private fun startConnection(connectedCallback: () -> Unit) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    isConnected = true
                    connectedCallback()
                    Log.d(BILLING_HELPER_TAG, "Billing client connected")
                } else {
                    Log.e(BILLING_HELPER_TAG, "Error: ${billingResult.debugMessage}")
                    listener?.onError(Error.GENERAL)
                }
            }

            override fun onBillingServiceDisconnected() {
                isConnected = false
                Log.d(BILLING_HELPER_TAG, "Billing client disconnected")
            }
        })
    }

    fun getSubscriptionProducts(skuList: List<String>, successCallback: (List<SkuDetails>) -> Unit) {
        executeBillingFunction { getSubscriptionItems(skuList, successCallback) }
    }

    private fun getSubscriptionItems(skuList: List<String>, successCallback: (List<SkuDetails>) -> Unit) {
        Log.d(BILLING_HELPER_TAG, "Getting subscription products")
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.SUBS)
        // An empty but non-null list still counts as success and reaches successCallback; only a
        // non-OK code or a null list is reported as GENERAL.
        billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetails ->
            if (billingResult.responseCode == BillingResponseCode.OK && skuDetails != null) {
                Log.d(BILLING_HELPER_TAG, "Subscription products loaded")
                successCallback(skuDetails)
            } else {
                Log.e(BILLING_HELPER_TAG, "Error: ${billingResult.debugMessage}")
                listener?.onError(Error.GENERAL)
            }
        }
    }

    /**
     * A synchronous check against the connected client, used only before launching a subscription
     * flow.
     */
    private fun areSubscriptionsSupported(): Boolean {
        val billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        return billingResult.responseCode == BillingResponseCode.OK
    }

    fun purchaseProduct(skuDetails: SkuDetails, oldSku: String?, oldSkuPurchaseToken: String?,
                        activity: Activity) {
        Log.d(BILLING_HELPER_TAG, "Purchase Product")

        // Only subscription SKUs need this check; other SKU types go straight to the billing flow.
        if (skuDetails.type == BillingClient.SkuType.SUBS && !areSubscriptionsSupported()) {
            Log.e(BILLING_HELPER_TAG, "Subscription not supported")
            listener?.onError(Error.SUBSCRIPTION_NOT_SUPPORTED)
            return
        }

        val purchaseParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)

        // For a plan change the old SKU is replaced with DEFERRED proration, so the new plan
        // applies when the current one renews; a missing old token is sent as an empty string.
        if (oldSku != null) {
            purchaseParams.setOldSku(oldSku, oldSkuPurchaseToken ?: "")
            purchaseParams.setReplaceSkusProrationMode(
                    BillingFlowParams.ProrationMode.DEFERRED)
        }

        // Cancelled task goes to result value PurchasesUpdatedListener
        billingClient.launchBillingFlow(activity, purchaseParams.build())
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                Log.d(BILLING_HELPER_TAG, "Purchase updated")
                // The error is reported, but the loop below still runs; on a null list it does
                // nothing.
                if (purchases.isNullOrEmpty()) {
                    listener?.onError(Error.PURCHASE_OK_BUT_NO_DATA)
                }
                purchases?.forEach { purchase ->
                    handlePurchase(purchase)
                }
            }
            BillingResponseCode.USER_CANCELED -> {
                Log.e(BILLING_HELPER_TAG, "Purchase canceled")
                listener?.onError(Error.PURCHASE_CANCELED)
            }
            else -> {
                Log.e(BILLING_HELPER_TAG, "Error: ${billingResult.debugMessage}")
                listener?.onError(Error.GENERAL)
            }
        }

    }

    /**
     * Pending and already acknowledged purchases produce no callback. The acknowledgement result
     * is not inspected before onItemPurchased is called.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) {
                    listener?.onItemPurchased(purchase)
                    Log.d(BILLING_HELPER_TAG, "Purchase acknowledged")
                }
            }
        }
    }

    fun getSubscriptionPurchases(successCallback: (PurchasesResult) -> Unit) {
        executeBillingFunction { getSubscriptionPurchasedItems(successCallback) }
    }

    /**
     * queryPurchases answers synchronously, and the whole result, including its response code, is
     * handed on, so callers must check the code themselves.
     */
    private fun getSubscriptionPurchasedItems(successCallback: (PurchasesResult) -> Unit) {
        val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        successCallback(purchasesResult)
    }
}
