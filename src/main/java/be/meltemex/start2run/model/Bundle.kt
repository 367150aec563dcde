/*
 * Describes a purchasable bundle read by Gson, with nested ProductIds whose yearly and monthly
 * maps feed the two product id getters.
 */
package be.meltemex.start2run.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Bundle(
    @SerializedName("id")
    val id: Int,

    @SerializedName("name")
    val title: String,

    @SerializedName("description")
    val description1: String,

    @SerializedName("payment_description")
    val description2: String?,

    @SerializedName("logo")
    val icon: Image?,

    @SerializedName("google_product_ids")
    val productIds: ProductIds,

    @SerializedName("coach_ids")
    val coaches: List<Int>,

    @SerializedName("in_onboarding")
    val showInOnboarding: Boolean

) {
    /**
     * Both getters read the "hme" key from their map and return an empty string when it is absent,
     * recomputing on each access.
     */
    val productIdYear
        get() = productIds.yearlyProductIds["hme"] ?: ""

    val productIdMonth
        get() = productIds.monthlyProductIds["hme"] ?: ""

    @Keep
    data class ProductIds(
        @SerializedName("yearly")
        val yearlyProductIds: Map<String, String>,

        @SerializedName("monthly")
        val monthlyProductIds: Map<String, String>
    )
}
