/*
 * Holds five lists of integers keyed by zone name, filled by Gson from the JSON fields named in
 * each @SerializedName.
 */
package be.meltemex.start2run.model

import com.google.gson.annotations.SerializedName

data class HeartbeatZones(
        @SerializedName("recovery")
        val recovery: List<Int>,
        @SerializedName("extensive")
        val extensive: List<Int>,
        @SerializedName("intensive")
        val intensive: List<Int>,
        @SerializedName("interval")
        val interval: List<Int>,
        @SerializedName("resistance")
        val resistance: List<Int>
)
