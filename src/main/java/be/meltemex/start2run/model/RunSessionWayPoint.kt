package be.meltemex.start2run.model

import com.google.gson.annotations.SerializedName

/**
 * A way point of a saved run session trace. time is in the way point date format; paused is only
 * set (true) on paused points.
 */
data class RunSessionWayPoint(
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double,
    @SerializedName("altitude") val altitude: Double,
    @SerializedName("time") val time: String?,
    @SerializedName("paused") val paused: Boolean?,
    @SerializedName("stats") val stats: RunSessionWayPointStats
)
