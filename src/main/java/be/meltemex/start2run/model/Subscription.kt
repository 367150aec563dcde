package be.meltemex.start2run.model

import com.google.gson.annotations.SerializedName

/**
 * A subscription of the user on a bundle. endedAt is an API date, set once the subscription no
 * longer renews.
 */
data class Subscription(
    @SerializedName("bundle") val bundle: Bundle,
    @SerializedName("type") val type: SubscriptionType,
    @SerializedName("product_id") val productId: String?,
    @SerializedName("ended_at") val endedAt: String?
) {
    /**
     * Where the subscription was bought. Any other value reads as OTHER (SubscriptionTypeAdapter).
     */
    enum class SubscriptionType(val apiValue: String) {
        GOOGLE("google"),
        APPLE("apple"),
        OTHER("other")
    }
}
