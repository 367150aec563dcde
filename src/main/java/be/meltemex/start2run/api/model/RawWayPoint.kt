package be.meltemex.start2run.api.model

import com.google.gson.annotations.SerializedName

/**
 * A way point of the uploaded raw trace. time is in the way point date format; paused is only
 * set (true) on paused points.
 */
data class RawWayPoint(
    @SerializedName("time") val time: String?,
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double,
    @SerializedName("altitude") val altitude: Double,
    @SerializedName("speed") val speed: Float,
    @SerializedName("horizontalAccuracy") val horizontalAccuracy: Float,
    @SerializedName("verticalAccuracy") val verticalAccuracy: Float,
    @SerializedName("bearing") val bearing: Float,
    @SerializedName("paused") val paused: Boolean?,
    @SerializedName("locationStatus") val locationStatus: String?,
    @SerializedName("locationStatusInfo") val locationStatusInfo: String?,
    @SerializedName("locationProvider") val locationProvider: String?,
    @SerializedName("heartRate") val heartRate: Int?
)
