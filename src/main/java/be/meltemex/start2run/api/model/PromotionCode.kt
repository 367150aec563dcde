/*
 * Gson model of a promotion's code, read from the key code.
 */
package be.meltemex.start2run.api.model

import com.google.gson.annotations.SerializedName

data class PromotionCode(@SerializedName("code") val code: String)
