package be.meltemex.start2run.api.model

import be.meltemex.start2run.model.AppsFlyerData
import com.google.gson.annotations.SerializedName

/**
 * Links a Google Play purchase to the account; the server checks the purchase token.
 */
data class SubscriptionRequest(@SerializedName("data") val data: SubscriptionData) {
    data class SubscriptionData(
        @SerializedName("package_name") val packageName: String,
        @SerializedName("product_id") val productId: String,
        @SerializedName("purchase_token") val purchaseToken: String,
        @SerializedName("appsflyer_data") val appsFlyerData: AppsFlyerData
    )
}
