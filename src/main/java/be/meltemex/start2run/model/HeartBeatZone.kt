package be.meltemex.start2run.model

import com.google.gson.annotations.SerializedName

/**
 * Bounds of one heart rate zone in bpm, both inclusive.
 */
data class HeartBeatZone(
    @SerializedName("min") val min: Int,
    @SerializedName("max") val max: Int
)
