/*
 * One segment of run data as Gson maps it; intensityLevel accepts either the camelCase or the
 * snake_case JSON key.
 */
package be.meltemex.start2run.model

import com.google.gson.annotations.SerializedName

data class HeartBeatDataSegment(
        @SerializedName("time") val time: Double,
        @SerializedName("distance") val distance: Double,
        @SerializedName("intensityLevel", alternate = ["intensity_level"]) val intensityLevel: String
)
