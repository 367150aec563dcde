package be.meltemex.start2run.model

import com.google.gson.annotations.SerializedName

/**
 * speed is in meters per second, heartRate in bpm.
 */
data class RunSessionWayPointStats(
    @SerializedName("speed") val speed: Float,
    @SerializedName("heartRate") val heartRate: Int?
)
