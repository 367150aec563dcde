package be.meltemex.start2run.api.model

import be.meltemex.start2run.model.Image
import com.google.gson.annotations.SerializedName

/**
 * A promotion with its details. coachLanguage is set by DataManager from the stored coach.
 */
data class PromotionItemFull(
    @SerializedName("id") override val id: Int,
    @SerializedName("title") override val title: String?,
    @SerializedName("subtitle") override val subtitle: String?,
    @SerializedName("start_date") override val apiStartDate: String?,
    @SerializedName("end_date") override val apiEndDate: String?,
    @SerializedName("image") override val image: Image?,
    @SerializedName("url") override val url: String?,
    @SerializedName("description") override val description: String?,
    @SerializedName("partner") override val partner: String?,
    @SerializedName("promotion_code") override val promotionCode: PromotionCode?,
    @SerializedName("has_promotion_code") val hasPromotionCode: Boolean,
    @SerializedName("promotion_disclaimers") val promotionDisclaimers: List<PromotionInfo>?,
    @SerializedName("promotion_instructions") val promotionInstructions: List<PromotionInfo>?,
    @SerializedName("coach_language") val coachLanguage: String?
) : Promotion()
