package be.meltemex.start2run.model

import com.google.gson.annotations.SerializedName

/**
 * Attribution ids sent along with a purchase; an id that could not be read is "".
 */
data class AppsFlyerData(
    @SerializedName("appsflyer_uid") val appsFlyerUId: String,
    @SerializedName("google_advertising_id") val googleAdvertisingId: String,
    @SerializedName("open_advertising_id") val openAdvertisingId: String
)
