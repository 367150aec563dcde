package be.meltemex.start2run.model

import com.google.gson.annotations.SerializedName

/**
 * A connected outside service, e.g. type "strava".
 */
data class Integration(
    @SerializedName("id") val id: Int,
    @SerializedName("type") val type: String
)
