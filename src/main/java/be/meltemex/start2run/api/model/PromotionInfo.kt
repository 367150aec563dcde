package be.meltemex.start2run.api.model

import com.google.gson.annotations.SerializedName

/**
 * One disclaimer or instruction line of a promotion.
 */
data class PromotionInfo(@SerializedName("text") val text: String)
