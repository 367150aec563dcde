package be.meltemex.start2run.model

import com.google.gson.annotations.SerializedName

/**
 * This class provides heart beat zones for each zone type.
 */
data class RunSessionHeartBeatZones(
        @SerializedName("recovery")
        val recovery: HeartBeatZone,
        @SerializedName("extensive")
        val extensive: HeartBeatZone,
        @SerializedName("intensive")
        val intensive: HeartBeatZone,
        @SerializedName("interval")
        val interval: HeartBeatZone,
        @SerializedName("resistance")
        val resistance: HeartBeatZone
)
