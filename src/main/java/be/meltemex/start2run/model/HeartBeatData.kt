package be.meltemex.start2run.model

import com.google.gson.annotations.SerializedName

/**
 * One heart rate sample of a heart rate trace. distance is in meters; time is read in millis.
 */
data class HeartBeatData(
    @SerializedName("heartRate") val heartRate: Int,
    @SerializedName("distance") val distance: Double,
    @SerializedName("time") val apiTime: ApiWayPointDate
) {
    val time: Long get() = apiTime.time
}
