/*
 * Gson-mapped latitude and longitude pair, read from or written as JSON.
 */
package be.meltemex.start2run.model

import com.google.gson.annotations.SerializedName

data class GeoLocation(
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double
)
